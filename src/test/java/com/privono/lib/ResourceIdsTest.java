/*
 * Checks by reflection that every constant in the generated R resource classes equals the field of
 * the same name in ResourceIds, so code may use either. Each R nested class is matched to a
 * ResourceIds class through TYPES by its simple name and compared field by field. R.attr is
 * handled apart: its values are checked against entries of the FishBowlView styleable array.
 */
package com.privono.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The code uses both the generated R and ResourceIds; every R value must equal its ResourceIds namesake.
 */
public class ResourceIdsTest {

	/**
	 * Maps an R nested class's simple name to the ResourceIds class holding its namesakes; an R
	 * class with no entry here fails the test instead of being skipped.
	 */
	private static final Map<String, Class<?>> TYPES = new HashMap<>();
	static {
		TYPES.put("anim", ResourceIds.Animations.class);
		TYPES.put("color", ResourceIds.Colors.class);
		TYPES.put("bool", ResourceIds.Defaults.class);
		TYPES.put("drawable", ResourceIds.Drawables.class);
		TYPES.put("id", ResourceIds.Ids.class);
		TYPES.put("layout", ResourceIds.Layouts.class);
		TYPES.put("menu", ResourceIds.Menus.class);
		TYPES.put("array", ResourceIds.Preferences.class);
		TYPES.put("string", ResourceIds.Strings.class);
		TYPES.put("style", ResourceIds.Styles.class);
		TYPES.put("xml", ResourceIds.Xmls.class);
		TYPES.put("styleable", ResourceIds.Styleables.class);
	}

	@Test
	public void everyGeneratedIdEqualsItsResourceIdsValue() throws Exception {
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			if (type.getSimpleName().equals("attr")) {
				for (Field f : type.getFields()) {
					// Each attr is found through its index constant FishBowlView_<name>, so an
					// attr outside FishBowlView makes getField throw and the test fail.
					int index = ResourceIds.Styleables.class.getField("FishBowlView_" + f.getName()).getInt(null);
					assertEquals("attr/" + f.getName(), ResourceIds.Styleables.FishBowlView[index], f.getInt(null));
				}
				continue;
			}
			Class<?> ids = TYPES.get(type.getSimpleName());
			assertTrue("no ResourceIds class for R." + type.getSimpleName(), ids != null);
			for (Field f : type.getFields()) {
				Field expected = ids.getField(f.getName());
				// Styleable entries are int arrays and are compared element by element; the other
				// types hold single ints.
				if (f.getType() == int[].class) {
					assertArrayEquals(type.getSimpleName() + "/" + f.getName(), (int[]) expected.get(null), (int[]) f.get(null));
				} else {
					assertEquals(type.getSimpleName() + "/" + f.getName(), expected.getInt(null), f.getInt(null));
				}
				checked++;
			}
		}
		// Attr fields are not counted, so this needs at least one field of another type; a run
		// that found no fields would otherwise pass.
		assertTrue(checked > 0);
	}
}
