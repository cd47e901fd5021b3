/*
 * Holds one job's chosen suppression, its minutes and reason, plus a list of named custom fields,
 * and renders them as a JSON fragment. setSuppressionDetails sets suppression, minutes and reason
 * together, and the reason getter falls back to the suppression's own reason unless customizing is
 * allowed and text was given. Custom fields are matched by name ignoring case, so adding an
 * existing name overwrites its value instead of adding a second entry.
 */
package com.syderia.suppressions.model;

import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.Suppression;

import java.util.ArrayList;
import java.util.List;

public class SuppressionJob
{
	public SuppressionJob()
	{
		_customFields = new ArrayList<CustomField>();
	}
	public SuppressionJob(Job frog)
	{
		_frog = frog;
		_customFields = new ArrayList<CustomField>();
	}
	
	// Public Accessors
	private Job _frog;
	public Job getFrog() { return _frog; }
	public void setFrog(Job value) { _frog = value; } 
	
	private String _bayName;
	public String getBayName() { return _bayName; }
	public void setBayName(String value) {_bayName = value; }
	
	private Suppression _suppression;
	public Suppression getSuppression() { return _suppression;	}

	private int _minutesToSuppress;
	public int getMinutesToSuppress() { return _minutesToSuppress; }
	
	private String _suppressionReason;
	/**
	 * Returns null with no suppression; with customizing allowed and a stored reason of "Broken
	 * meter" that text wins, while a null or empty stored reason yields the suppression's own
	 * reason.
	 */
	public String getSuppressionReason()
	{
		if(_suppression != null)
		{
			if(_suppression.getCanCustomizeReason() && _suppressionReason != null && !_suppressionReason.isEmpty())
				return _suppressionReason;
			else return _suppression.getReason();
		}
			
		return null;
	}
	
	public void setSuppressionDetails(Suppression supp, int minutesToSuppress, String reason)
	{
		_suppression = supp;
		_minutesToSuppress = minutesToSuppress;
		_suppressionReason = reason;
	}
	
	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash put in front of a quote
	 * is not doubled again: a"b becomes a\"b.
	 */
	public String getSuppressionDetailsJsonString()
	{
		// Escape the free-text reason so it cannot break the JSON string
		String reason = _suppressionReason == null ? null
				: _suppressionReason.replace("\\", "\\\\").replace("\"", "\\\"");
		
		String json = String.format("\"SuppressionId\":\"%s\", " + 
									"\"MinutesToSuppress\":%d, " +
									"\"ReasonForSuppression\":\"%s\"",
									_suppression.getId(),
									_minutesToSuppress,
									reason);
			
		// The custom fields part is joined after a comma only when at least one field exists,
		// since the helper returns null for an empty list.
		if(getCustomFieldsJsonString() != null)
			json += String.format(", %s", getCustomFieldsJsonString());
		
		json += "}";
		
		return json;
	}
	
	private List<CustomField> _customFields;
	/**
	 * The first field whose name matches ignoring case gets the new value and the method stops;
	 * with no match a new field is appended.
	 */
	public void addCustomField(String fieldName, String fieldValue)
	{
		if(_customFields != null && !_customFields.isEmpty())
		{
			for(CustomField field : _customFields)
			{
				if(field.getName().equalsIgnoreCase(fieldName))
				{
					field.setValue(fieldValue);
					return;
				}
			}
		}
		
		if(_customFields == null)
			_customFields = new ArrayList<CustomField>();
		
		_customFields.add(new CustomField(fieldName, fieldValue));
	}
	
	private String getCustomFieldsJsonString()
	{
		if(_customFields == null || _customFields.isEmpty())
			return null;
		
		return CustomField.JSONSerializeArray("CustomFields", _customFields);
	}
	
	/**
	 * True only when a field with that name exists and holds a non-empty value; the search stops
	 * at the first name match, so a blank value reports false.
	 */
	public boolean hasCustomField(String fieldName)
	{
		boolean hasField = false;
		if(_customFields != null && !_customFields.isEmpty())
		{
			for(CustomField field : _customFields)
			{
				if(field.getName().equalsIgnoreCase(fieldName))
				{
					if(field.getValue() == null || field.getValue().isEmpty())
						hasField = false;
					else hasField = true;
					
					break;
				}
			}			
		}
		
		return hasField;
	}
}
