// Stand-in for Google Play services auth (not served by any registry): the APIs' entry points.
// CredentialsApi keeps saved credentials in memory per application (one list per process in
// practice): request answers with the most recently saved one, or SIGN_IN_REQUIRED when there
// is none. GoogleSignInApi: see GoogleSignInApi.
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Auth {

    public static final Api<Api.ApiOptions.NoOptions> CREDENTIALS_API =
            new Api<>("Auth.CREDENTIALS_API", new Builder<>(), new Api.ClientKey<NoClient>());

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API =
            new Api<>("Auth.GOOGLE_SIGN_IN_API", new Builder<>(), new Api.ClientKey<NoClient>());

    public static final CredentialsApi CredentialsApi = new InMemoryCredentialsApi();

    public static final GoogleSignInApi GoogleSignInApi = new StandInGoogleSignInApi();

    private Auth() {
    }

    private static final class NoClient implements Api.Client {
    }

    private static final class Builder<O> extends Api.AbstractClientBuilder<NoClient, O> {
    }

    private static final class InMemoryCredentialsApi implements CredentialsApi {
        private final Map<Context, List<Credential>> stores = new WeakHashMap<>();

        private synchronized List<Credential> store(GoogleApiClient client) {
            Context app = client.getContext().getApplicationContext();
            List<Credential> list = stores.get(app);
            if (list == null) {
                list = new ArrayList<>();
                stores.put(app, list);
            }
            return list;
        }

        private static void removeId(List<Credential> list, String id) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getId().equals(id)) {
                    list.remove(i);
                }
            }
        }

        @Override
        public PendingResult<CredentialRequestResult> request(@NonNull GoogleApiClient client, @NonNull CredentialRequest request) {
            Credential found = null;
            if (request.isPasswordLoginSupported()) {
                List<Credential> list = store(client);
                synchronized (this) {
                    if (!list.isEmpty()) {
                        // Takes the last saved credential even when several are stored, and
                        // ignores the request's account types. Smart Lock filters by account type
                        // and answers RESOLUTION_REQUIRED so the user can pick one.
                        found = list.get(list.size() - 1);
                    }
                }
            }
            final Credential credential = found;
            final Status status = credential != null ? new Status(CommonStatusCodes.SUCCESS)
                    : new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "no saved credentials");
            return PendingResults.immediatePendingResult(new CredentialRequestResult() {
                @Override
                public Credential getCredential() {
                    return credential;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public PendingResult<Status> save(@NonNull GoogleApiClient client, @NonNull Credential credential) {
            // Saved at once with SUCCESS. The real API commonly answers RESOLUTION_REQUIRED first
            // so the user can confirm the save.
            List<Credential> list = store(client);
            synchronized (this) {
                removeId(list, credential.getId());
                list.add(credential);
            }
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> delete(@NonNull GoogleApiClient client, @NonNull Credential credential) {
            List<Credential> list = store(client);
            synchronized (this) {
                removeId(list, credential.getId());
            }
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
        }
    }

    private static final class StandInGoogleSignInApi implements GoogleSignInApi {
        @NonNull
        @Override
        public Intent getSignInIntent(@NonNull GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        @Nullable
        @Override
        public GoogleSignInResult getSignInResultFromIntent(@NonNull Intent data) {
            GoogleSignInAccount account = data.getParcelableExtra(EXTRA_SIGN_IN_ACCOUNT);
            return account != null
                    ? new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS))
                    : new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }

        @NonNull
        @Override
        public PendingResult<Status> signOut(@NonNull GoogleApiClient client) {
            // Changes no state and just reports SUCCESS. The real API clears the signed-in
            // account.
            return PendingResults.immediatePendingResult(new Status(CommonStatusCodes.SUCCESS));
        }
    }
}
