/*
 * Checks the app's own resource names and permission against the generated R and Manifest classes.
 * The first test turns each OWN entry into a nested R class and field by reflection. It looks up
 * the name the packaged resources give that id, and for ids also finds the view in the inflated
 * main layout. The second test reads the declared permission's owner and base protection level,
 * then checks that the app holds it.
 */
package com.bravivik.blogspot.battlestarclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks the packaged resources and manifest against the fixed ids of {@link R} and {@link Manifest}.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	/** The app's own entries of R; the rest belong to libraries that are not built here. */
	private static final List<String> OWN = Arrays.asList("drawable/divider_vertical", "drawable/fondo",
			"drawable/icon", "drawable/preview", "drawable/raider", "drawable/transparent_black_gradient",
			"drawable/viper", "layout/main", "xml/clock_widget", "string/app_name", "string/widget_name",
			"string/day_format", "string/day_number_format", "string/month_format", "string/year_format", "id/Clock",
			"id/Hours", "id/Divider", "id/Minutes", "id/AM_PM", "id/Year", "id/DayNumber", "id/Day", "id/Month",
			"id/raider", "id/viper");

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void resourcesStandAtTheirIdsAndTheLayoutHoldsEveryView() throws Exception
	{
		Resources resources = context.getResources();
		// Inflated once without a parent, only to look views up by id.
		View main = LayoutInflater.from(context).inflate(R.layout.main, null);
		for (String entry : OWN)
		{
			String[] typeAndName = entry.split("/");
			// "id/Hours" becomes class R$id, field Hours; the field is static, so getInt takes
			// null.
			int id = Class.forName(R.class.getName() + "$" + typeAndName[0]).getField(typeAndName[1]).getInt(null);
			// getResourceName gives the package:type/name form, such as the package followed by
			// ":layout/main".
			assertEquals(context.getPackageName() + ":" + entry, resources.getResourceName(id));
			if (typeAndName[0].equals("id"))
			{
				assertNotNull(entry, main.findViewById(id));
			}
		}
	}

	@Test
	public void thePermissionIsDeclaredAsSignatureAndHeld() throws Exception
	{
		PackageManager packageManager = context.getPackageManager();
		PermissionInfo info = packageManager.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
		assertEquals(context.getPackageName(), info.packageName);
		// Masking drops flag bits and keeps only the base protection level.
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE);
		assertEquals(PackageManager.PERMISSION_GRANTED,
				packageManager.checkPermission(Manifest.permission.C2D_MESSAGE, context.getPackageName()));
	}
}
