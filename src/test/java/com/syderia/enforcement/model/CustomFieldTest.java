/*
 * Builds CustomField from server-style JSON. It checks that fields survive JSONSerializeArray,
 * that the numeric type codes and dropdown values are read, and that reset and getCopy keep edits
 * apart. configuredField is the shared field; its value holds quotes, which tests the escaping in
 * the round trip.
 */
package com.syderia.enforcement.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomFieldTest {

	/**
	 * The Java literal contains JSON escapes, so the parsed value is Say "12" with real quotes.
	 * ValueType 1 reads as Numeric.
	 */
	private static CustomField configuredField() throws Exception {
		return new CustomField(new JSONObject("{\"Id\":\"cf-1\", \"Name\":\"Meter No\", \"Value\":\"Say \\\"12\\\"\", "
				+ "\"CustomFieldType\":0, \"ValueType\":1, \"ValueRequired\":true, \"ValueCanBeEdited\":true, "
				+ "\"ShouldBePrinted\":true, \"DropdownValues\":null}"));
	}

	@Test
	public void fieldsSentWithJSONSerializeArrayReadBackTheSame() throws Exception {
		List<CustomField> fields = new ArrayList<CustomField>();
		fields.add(configuredField());
		// A field built from a name and a value has no Id. Its value is set to null so the test
		// can check that nulls survive serializing.
		CustomField unchosen = new CustomField("Suburb", "Centre");
		unchosen.setValue(null);
		fields.add(unchosen);

		// JSONSerializeArray gives a "name": [...] member rather than a whole object, so it is
		// wrapped in braces before parsing.
		JSONArray sent = new JSONObject("{" + CustomField.JSONSerializeArray("CustomFields", fields) + "}").getJSONArray("CustomFields");
		CustomField meter = new CustomField(sent.getJSONObject(0));
		CustomField suburb = new CustomField(sent.getJSONObject(1));

		assertEquals(2, sent.length());
		assertEquals("cf-1", meter.getId());
		assertEquals("Meter No", meter.getName());
		assertEquals("Say \"12\"", meter.getValue());
		assertEquals(CustomField.ValueType.Numeric, meter.getValueType());
		assertTrue(meter.getShouldBePrinted());
		assertEquals("Suburb", suburb.getName());
		assertNull(suburb.getId());
		assertNull(suburb.getValue());
	}

	@Test
	public void configurationReadsTypesAndDropdownValues() throws Exception {
		CustomField dropdown = new CustomField(new JSONObject("{\"Id\":\"cf-2\", \"Name\":\"Side of Street\", \"Value\":null, "
				+ "\"CustomFieldType\":1, \"ValueType\":2, \"DropdownValues\":[\"North\", \"South\"]}"));

		// CustomFieldType 1 reads as Suppression and ValueType 2 as Dropdown.
		assertEquals(CustomField.CustomFieldType.Suppression, dropdown.getCustomFieldType());
		assertEquals(CustomField.ValueType.Dropdown, dropdown.getValueType());
		assertEquals(2, dropdown.getDropdownValues().size());
		assertEquals("South", dropdown.getDropdownValues().get(1));
		assertNull(dropdown.getValue());
	}

	@Test
	public void resetGoesBackToTheServerValueAndACopyIsEditedAlone() throws Exception {
		CustomField field = configuredField();
		field.setValue("restored from ticket");
		CustomField copy = field.getCopy();
		// The copy's edit must not reach the original.
		copy.updateValue("typed");

		assertEquals("restored from ticket", field.getValue());
		assertEquals("typed", copy.getValue());

		// reset drops the value set later and returns to the value from the JSON.
		field.reset();
		assertEquals("Say \"12\"", field.getValue());
	}
}
