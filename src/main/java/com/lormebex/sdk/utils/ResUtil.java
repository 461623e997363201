/*
 * Looks up resource ids by name in the running app's package, so library code can find layouts,
 * views, drawables and strings that the host app supplies. Every lookup returns 0 when no resource
 * of that name and type exists.
 */
package com.lormebex.sdk.utils;

import android.content.Context;

public class ResUtil {

	public static String getString(Context context, String varStringName) {
		// A null context gives an empty string here and 0 in getStringId. The other lookups have
		// no such guard and fail on null.
		if (context == null) {
			return "";
		}
		// If the name is unknown, the id is 0 and getString(0) throws a not-found exception.
		return context.getString(getStringId(context, varStringName));
	}
	
	public static int getStringId(Context context, String varStringName) {
		if (context == null) {
			return 0;
		}
		return context.getResources().getIdentifier(varStringName, "string", context.getPackageName());
	}
	
	public static int getId(Context context, String varStringName) {
		return context.getResources().getIdentifier(varStringName, "id", context.getPackageName());
	}
	
	public static int getDrawableId(Context context,String varStringName) {
		return context.getResources().getIdentifier(varStringName, "drawable",context.getPackageName());
	}
	
	public static int getLayoutId(Context context,String varStringName) {
		return context.getResources().getIdentifier(varStringName, "layout",context.getPackageName());
	}
	
	public static int getStyleId(Context context,String varStringName) {
		return context.getResources().getIdentifier(varStringName,"style", context.getPackageName());
	}
	
	public static int getArrayId(Context context,String varStringName) {
		return context.getResources().getIdentifier(varStringName,"array", context.getPackageName());
	}
	
	public static int getColorId(Context context,String varStringName) {
		return context.getResources().getIdentifier(varStringName,"color", context.getPackageName());
	}
}
