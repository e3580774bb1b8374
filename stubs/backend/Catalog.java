// Stand-in for the app's backend server: the fixed lists the server holds (cities, profile questions, character questions, interests, report reasons).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {

    private Catalog() {}

    /** A city of the suggestion list. */
    static final class City {
        final String name, country, countryCode;
        final double lat, lon;

        City(String name, String country, String countryCode, double lat, double lon) {
            this.name = name;
            this.country = country;
            this.countryCode = countryCode;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final List<City> CITIES = new ArrayList<>();

    static {
        addCity("Berlin", "Germany", "DE", 52.5200, 13.4050);
        addCity("Hamburg", "Germany", "DE", 53.5511, 9.9937);
        addCity("Munich", "Germany", "DE", 48.1351, 11.5820);
        addCity("Cologne", "Germany", "DE", 50.9375, 6.9603);
        addCity("Frankfurt am Main", "Germany", "DE", 50.1109, 8.6821);
        addCity("Stuttgart", "Germany", "DE", 48.7758, 9.1829);
        addCity("Düsseldorf", "Germany", "DE", 51.2277, 6.7735);
        addCity("Dortmund", "Germany", "DE", 51.5136, 7.4653);
        addCity("Leipzig", "Germany", "DE", 51.3397, 12.3731);
        addCity("Dresden", "Germany", "DE", 51.0504, 13.7373);
        addCity("Hanover", "Germany", "DE", 52.3759, 9.7320);
        addCity("Nuremberg", "Germany", "DE", 49.4521, 11.0767);
        addCity("Bremen", "Germany", "DE", 53.0793, 8.8017);
        addCity("Potsdam", "Germany", "DE", 52.3906, 13.0645);
        addCity("Vienna", "Austria", "AT", 48.2082, 16.3738);
        addCity("Graz", "Austria", "AT", 47.0707, 15.4395);
        addCity("Salzburg", "Austria", "AT", 47.8095, 13.0550);
        addCity("Zurich", "Switzerland", "CH", 47.3769, 8.5417);
        addCity("Bern", "Switzerland", "CH", 46.9480, 7.4474);
        addCity("Basel", "Switzerland", "CH", 47.5596, 7.5886);
        addCity("Amsterdam", "Netherlands", "NL", 52.3676, 4.9041);
        addCity("Brussels", "Belgium", "BE", 50.8503, 4.3517);
        addCity("Paris", "France", "FR", 48.8566, 2.3522);
        addCity("Lyon", "France", "FR", 45.7640, 4.8357);
        addCity("London", "United Kingdom", "GB", 51.5074, -0.1278);
        addCity("Manchester", "United Kingdom", "GB", 53.4808, -2.2426);
        addCity("Dublin", "Ireland", "IE", 53.3498, -6.2603);
        addCity("Madrid", "Spain", "ES", 40.4168, -3.7038);
        addCity("Barcelona", "Spain", "ES", 41.3851, 2.1734);
        addCity("Rome", "Italy", "IT", 41.9028, 12.4964);
        addCity("Milan", "Italy", "IT", 45.4642, 9.1900);
        addCity("Copenhagen", "Denmark", "DK", 55.6761, 12.5683);
        addCity("Stockholm", "Sweden", "SE", 59.3293, 18.0686);
        addCity("Oslo", "Norway", "NO", 59.9139, 10.7522);
        addCity("Warsaw", "Poland", "PL", 52.2297, 21.0122);
        addCity("Prague", "Czechia", "CZ", 50.0755, 14.4378);
        addCity("New York", "United States", "US", 40.7128, -74.0060);
        addCity("Los Angeles", "United States", "US", 34.0522, -118.2437);
        addCity("Chicago", "United States", "US", 41.8781, -87.6298);
        addCity("Toronto", "Canada", "CA", 43.6532, -79.3832);
    }

    private static void addCity(String name, String country, String code, double lat, double lon) {
        CITIES.add(new City(name, country, code, lat, lon));
    }

    /** A question with options (profile, character). */
    static final class Prop {
        final String id, label;
        final boolean multi;
        final Map<String, String> options = new LinkedHashMap<>(); // opt_id -> label

        Prop(String id, String label, boolean multi, String... idLabelPairs) {
            this.id = id;
            this.label = label;
            this.multi = multi;
            for (int i = 0; i + 1 < idLabelPairs.length; i += 2) {
                options.put(idLabelPairs[i], idLabelPairs[i + 1]);
            }
        }
    }

    /** Profile questions (getProfileFields, search extended filters). Option ids are unique. */
    static final List<Prop> PROFILE = new ArrayList<>();

    static {
        PROFILE.add(new Prop("1", "Figure", false, "1", "Slim", "2", "Athletic", "3", "Average", "4", "A few extra pounds"));
        PROFILE.add(new Prop("2", "Smoker", false, "5", "No", "6", "Occasionally", "7", "Yes"));
        PROFILE.add(new Prop("3", "Children", false, "8", "None", "9", "I have children", "10", "I would like children"));
        PROFILE.add(new Prop("4", "Relationship status", false, "11", "Single", "12", "Separated", "13", "Divorced", "14", "Widowed"));
        PROFILE.add(new Prop("5", "Education", false, "15", "Secondary school", "16", "Apprenticeship", "17", "University"));
        PROFILE.add(new Prop("6", "Languages", true, "30", "German", "31", "English", "32", "French", "33", "Spanish",
                "34", "Italian", "35", "Turkish", "36", "Russian", "37", "Other"));
        PROFILE.add(new Prop("22", "Looking for", false, "40", "Friendship", "41", "Dates", "42", "A relationship", "43", "Marriage"));
    }

    /** Character questions (getCharacterFields, group "equal"). */
    static final List<Prop> CHARACTER = new ArrayList<>();

    static {
        CHARACTER.add(new Prop("101", "I like going out", false, "201", "Agree", "202", "Partly", "203", "Disagree"));
        CHARACTER.add(new Prop("102", "I am an early riser", false, "204", "Agree", "205", "Partly", "206", "Disagree"));
        CHARACTER.add(new Prop("103", "I love travelling", false, "207", "Agree", "208", "Partly", "209", "Disagree"));
        CHARACTER.add(new Prop("104", "Family comes first", false, "210", "Agree", "211", "Partly", "212", "Disagree"));
        CHARACTER.add(new Prop("105", "I enjoy cooking", false, "213", "Agree", "214", "Partly", "215", "Disagree"));
    }

    /** Interest sections: name -> (interest id -> label). Ids are unique and positive. */
    static final Map<String, Map<String, String>> INTERESTS = new LinkedHashMap<>();
    static final int INTERESTS_MAX = 10;

    static {
        Map<String, String> sport = new LinkedHashMap<>();
        sport.put("1", "Running");
        sport.put("2", "Football");
        sport.put("3", "Swimming");
        sport.put("4", "Cycling");
        sport.put("5", "Yoga");
        sport.put("6", "Hiking");
        INTERESTS.put("Sports", sport);
        Map<String, String> music = new LinkedHashMap<>();
        music.put("7", "Rock");
        music.put("8", "Pop");
        music.put("9", "Jazz");
        music.put("10", "Classical");
        music.put("11", "Hip-hop");
        music.put("12", "Electronic");
        INTERESTS.put("Music", music);
        Map<String, String> leisure = new LinkedHashMap<>();
        leisure.put("13", "Cinema");
        leisure.put("14", "Reading");
        leisure.put("15", "Cooking");
        leisure.put("16", "Travelling");
        leisure.put("17", "Photography");
        leisure.put("18", "Board games");
        leisure.put("19", "Gardening");
        leisure.put("20", "Dancing");
        INTERESTS.put("Leisure", leisure);
    }

    static String interestLabel(String id) {
        for (Map<String, String> section : INTERESTS.values()) {
            if (section.containsKey(id)) return section.get(id);
        }
        return null;
    }

    static Prop profileProp(String id) {
        for (Prop p : PROFILE) if (p.id.equals(id)) return p;
        return null;
    }

    static Prop characterProp(String id) {
        for (Prop p : CHARACTER) if (p.id.equals(id)) return p;
        return null;
    }

    /** Report reasons (getOffencesReasons): id -> text. */
    static final Map<String, String> OFFENCE_REASONS = new LinkedHashMap<>();

    static {
        OFFENCE_REASONS.put("1", "Fake profile");
        OFFENCE_REASONS.put("2", "Insulting or threatening messages");
        OFFENCE_REASONS.put("3", "Spam or advertising");
        OFFENCE_REASONS.put("4", "Inappropriate pictures");
        OFFENCE_REASONS.put("5", "Harassment");
        OFFENCE_REASONS.put("6", "Under age");
        OFFENCE_REASONS.put("7", "Other");
    }

    /** In-app products: product id suffix -> months of ad-free use. */
    static int productMonths(String productId) {
        if (productId == null) return 0;
        if (productId.endsWith("_2years")) return 24;
        if (productId.endsWith("_year")) return 12;
        if (productId.endsWith("_month")) return 1;
        return 0;
    }
}
