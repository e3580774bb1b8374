package com.daltaren.dating.images;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.daltaren.dating.R;

/**
 * Generates letter tiles: a solid background color chosen from a key, with the
 * first letter of a name in the center.
 */
public class LetterTileProvider {

	/** The number of tile colors to pick from. */
	private static final int NUM_OF_TILE_COLORS = 8;

	/**
	 * These objects are shared by every createTile call, so concurrent calls would overwrite each
	 * other's state.
	 */
	private final TextPaint textPaint = new TextPaint();
	private final Rect textBounds = new Rect();
	private final Canvas canvas = new Canvas();
	private final char[] letterBuffer = new char[1];
	private final Bitmap defaultIcon;
	private final int fontSize;

	private final TypedArray tileColors;

	public LetterTileProvider(Context context) {
		final Resources res = context.getResources();

		textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);

		tileColors = res.obtainTypedArray(R.array.letter_tile_colors);
		fontSize = res.getDimensionPixelSize(R.dimen.tile_letter_font_size);
		defaultIcon = BitmapFactory.decodeResource(res, android.R.drawable.sym_def_app_icon);
	}

	private int getTileColor(String key) {
		// Example: a hashCode of 13 gives 13 % 8 = 5. Indexes missing from the colour array fall
		// back to black.
		int hashCode = Math.abs(key.hashCode()) % NUM_OF_TILE_COLORS;
		// The typed array is kept for later tiles, so it is not recycled here
		return tileColors.getColor(hashCode, Color.BLACK);
	}

	private static boolean isAsciiAlphanumeric(char c) {
		return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9');
	}

	/**
	 * Produces a bitmap with a square tile of a solid color and a single capital letter in
	 * the center.
	 *
	 * @param displayName The name whose first character is drawn.
	 * @param key    The key used to generate the tile color.
	 * @param width  The bitmap width.
	 * @param height The bitmap height.
	 * @return A bitmap with the tile.
	 */
	public Bitmap createTile(String displayName, String key, int width, int height) {

		// displayName must be non-empty, because charAt(0) throws StringIndexOutOfBoundsException
		// on an empty string.
		final char firstChar = displayName.charAt(0);

		final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		canvas.setBitmap(b);

		final int color = getTileColor(key);
		canvas.drawColor(color);

		// draw letter tile
		if (isAsciiAlphanumeric(firstChar)) {

			letterBuffer[0] = Character.toUpperCase(firstChar);

			textPaint.setTextSize(fontSize);
			textPaint.getTextBounds(letterBuffer, 0, 1, textBounds);
			// The baseline sits half the glyph height below the centre so the letter appears
			// centred. For example, height 100 with bounds top -30 and bottom 0 gives a baseline
			// of 65.
			canvas.drawText(letterBuffer, 0, 1, 0 + width / 2, 0 + height / 2
							+ (textBounds.bottom - textBounds.top) / 2, textPaint
			);
		} else {
			// A first character that is not an ASCII letter or digit gets the default app icon,
			// drawn unscaled at the top-left.
			canvas.drawBitmap(defaultIcon, 0, 0, null);
		}

		return b;
	}
}
