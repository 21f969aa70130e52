/*
 * Shadows AssetManager's native directory listing on SDK 35 and up. It takes the parent listing,
 * keeps the part of each name before the first slash, and drops repeats in first-seen order, so
 * "1280x720/a.png" and "1280x720/b.png" become a single "1280x720".
 */
package com.dalbelio.doodleeverything;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * The host lists a nested folder's files ("1280x720/a.png") where Android lists its folders
 * ("1280x720"): this keeps the first part of each name, as a device does.
 */
@Implements(value = AssetManager.class, minSdk = 35)
public class ShadowNestedAssetManager extends ShadowArscAssetManager14 {
	@Implementation(minSdk = 35)
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
		// A null listing is passed on unchanged.
		if (names == null)
			return null;
		LinkedHashSet<String> firstParts = new LinkedHashSet<String>();
		for (String name : names)
			firstParts.add(name.split("/")[0]);
		return firstParts.toArray(new String[0]);
	}
}
