package com.syderia.enforcement.model;

import com.syderia.model.web.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named value the organisation adds to its tickets or suppressions. The application
 * configuration defines the fields (type, kind of value, default value, dropdown choices);
 * tickets, suppressions and permit holders carry them as name and value.
 */
public class CustomField {
	/**
	 * Indexes match the server's "CustomFieldType" integers.
	 */
	public enum CustomFieldType {
		Ticket(0),
		Suppression(1);

		private final int _index;

		CustomFieldType(int index) {
			_index = index;
		}

		public int getIndex() {
			return _index;
		}

		/**
		 * Returns null for an index no type has.
		 */
		public static CustomFieldType get(int index) {
			for (CustomFieldType customFieldType : values()) {
				if (customFieldType.getIndex() == index) return customFieldType;
			}
			return null;
		}
	}

	/**
	 * Indexes match the server's "ValueType" integers. Text and Numeric fields are typed in,
	 * Dropdown fields are chosen from the dropdown values, and TemplateVariable fields hold
	 * settings read by name (e.g. "#ticket_header") that are never shown or printed as fields.
	 */
	public enum ValueType {
		Text(0),
		Numeric(1),
		Dropdown(2),
		TemplateVariable(3);

		private final int _index;

		ValueType(int index) {
			_index = index;
		}

		public int getIndex() {
			return _index;
		}

		/**
		 * Returns null for an index no value type has.
		 */
		public static ValueType get(int index) {
			for (ValueType valueType : values()) {
				if (valueType.getIndex() == index) return valueType;
			}
			return null;
		}
	}

	private String _id;
	private String _name;
	private String _value;
	private String _defaultValue;
	private CustomFieldType _customFieldType;
	private ValueType _valueType;
	private boolean _valueRequired;
	private boolean _valueCanBeEdited;
	private boolean _shouldBePrinted;
	private List<String> _dropdownValues = new ArrayList<String>();

	/**
	 * Creates a custom field from the server's JSON. Missing keys leave their defaults (null,
	 * false, index 0); the value read here is also the default that reset() goes back to.
	 */
	public CustomField(JSONObject json) {
		try {
			_id = JsonResult.fromJsonString(json.optString("Id"));
			_name = JsonResult.fromJsonString(json.optString("Name"));
			_value = JsonResult.fromJsonString(json.optString("Value"));
			// The server's value becomes the default, so reset() goes back to it rather than to
			// empty.
			_defaultValue = _value;
			// An index that no type has leaves this null. An unknown ValueType is null in the same
			// way, and JSONSerialize then sends "ValueType":null.
			_customFieldType = CustomFieldType.get(JsonResult.fromJsonInteger(json.optString("CustomFieldType")));
			_valueType = ValueType.get(JsonResult.fromJsonInteger(json.optString("ValueType")));
			_valueRequired = JsonResult.fromJsonBoolean(json.optString("ValueRequired"));
			_valueCanBeEdited = JsonResult.fromJsonBoolean(json.optString("ValueCanBeEdited"));
			_shouldBePrinted = JsonResult.fromJsonBoolean(json.optString("ShouldBePrinted"));

			// isNull is true for a missing key and for an explicit JSON null, so either one leaves
			// the dropdown list empty.
			if (!json.isNull("DropdownValues")) {
				JSONArray dropdownValues = json.getJSONArray("DropdownValues");
				for (int i = 0; i < dropdownValues.length(); i++) {
					_dropdownValues.add(dropdownValues.getString(i));
				}
			}
		} catch (JSONException e) {
			// A JSON error only stops reading. The field is still created with everything read
			// before the error, including any dropdown values already added.
			e.printStackTrace();
		}
	}

	/**
	 * Creates a plain named value, as set on a ticket or suppression.
	 */
	public CustomField(String name, String value) {
		// The id, field type and value type stay null, the flags stay false, and the dropdown list
		// is empty.
		_name = name;
		_value = value;
		_defaultValue = value;
	}

	private CustomField(CustomField customField) {
		_id = customField._id;
		_name = customField._name;
		_value = customField._value;
		_defaultValue = customField._defaultValue;
		_customFieldType = customField._customFieldType;
		_valueType = customField._valueType;
		_valueRequired = customField._valueRequired;
		_valueCanBeEdited = customField._valueCanBeEdited;
		_shouldBePrinted = customField._shouldBePrinted;
		// The list is copied, so adding a choice to one field leaves the other field's choices as
		// they were.
		_dropdownValues = new ArrayList<String>(customField._dropdownValues);
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	/**
	 * Takes the value the officer entered for the field.
	 */
	public void updateValue(String value) {
		setValue(value);
	}

	/**
	 * Puts the value back to the one the field was created with.
	 */
	public void reset() {
		_value = _defaultValue;
	}

	/**
	 * Returns a separate field with the same definition and value, so changing one leaves the
	 * other as it was.
	 */
	public CustomField getCopy() {
		return new CustomField(this);
	}

	public CustomFieldType getCustomFieldType() {
		return _customFieldType;
	}

	public ValueType getValueType() {
		return _valueType;
	}

	public boolean getValueRequired() {
		return _valueRequired;
	}

	public boolean getValueCanBeEdited() {
		return _valueCanBeEdited;
	}

	public boolean getShouldBePrinted() {
		return _shouldBePrinted;
	}

	public List<String> getDropdownValues() {
		// This is the field's own list, not a copy; a change made through it changes this field.
		return _dropdownValues;
	}

	/**
	 * JSON serialize the given custom fields as a named array member, e.g.
	 * "CustomFields":[{...},{...}].
	 * @param name the name of the array
	 * @param listOfValues the custom fields to serialize
	 */
	public static String JSONSerializeArray(String name, List<CustomField> listOfValues) {
		// The output is a member, not an object, so the caller places it inside braces. An empty
		// list gives "name":[].
		StringBuilder result = new StringBuilder(String.format("\"%s\":[", name));

		boolean first = true;
		for (CustomField item : listOfValues) {
			if (!first) result.append(",");

			result.append(item.JSONSerialize());
			first = false;
		}
		result.append("]");

		return result.toString();
	}

	/**
	 * Sends the id, name and value, with the value type and print flag, so a ticket read back
	 * from the server prints its fields as when it was issued. A null id or value is sent as
	 * null.
	 */
	public String JSONSerialize() {
		// JSONObject.quote adds the surrounding quotes and escapes any quotes, backslashes and
		// control characters. %b writes true or false, which are valid JSON literals.
		return String.format("{\"Id\":%s, \"Name\":%s, \"Value\":%s, \"ValueType\":%s, \"ShouldBePrinted\":%b}",
				_id != null ? JSONObject.quote(_id) : "null",
				JSONObject.quote(_name),
				_value != null ? JSONObject.quote(_value) : "null",
				_valueType != null ? String.valueOf(_valueType.getIndex()) : "null",
				_shouldBePrinted);
	}
}
