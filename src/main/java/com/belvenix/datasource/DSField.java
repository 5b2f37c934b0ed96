package com.belvenix.datasource;

import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Field definition of a DataSource, held as a map of field properties.
 */

public class DSField extends HashMap {

	/**
	 * Same as passing a null DataSource, so none of the super-type or builtin-type defaults are
	 * applied.
	 */
	public DSField(Map fieldData) {
		this(fieldData, null);
	}

	/**
	 * Copies fieldData into this map first, so every later step reads and adjusts the merged
	 * values rather than fieldData.
	 */
	public DSField(Map fieldData, BasicDataSource ds) {
		DataTools.mapMerge(fieldData, this);
		
		// ignored fields are hidden
		boolean ignore = getBoolean("ignore");
		// An ignored field is forced hidden, even when hidden was explicitly set false.
		if(ignore) {
			boolean hidden = getBoolean("hidden");
			if (!hidden) {
				 put("hidden", Boolean.TRUE);
			}
		}
		// fields with a tableName default to canSave false
		if (get("tableName") != null && get("canSave") == null) put("canSave", Boolean.FALSE);
			
		// pick up the type of the same-named field in the super DataSource
		if (ds != null && get("type") == null && ds.getSuper() != null) {
			// Only reached when this field has no type of its own; a super field with no type
			// leaves type unset.
			BasicDataSource superDS = ds.getSuper();
			DSField superField = superDS.getField(getName());
			if (superField != null && superField.getType() != null) {
				put("type", superField.getType());
			}
		}
	
		// inherit hidden and canEdit from the builtin type definition
		if (ds != null) {
			try {
				// The builtin type is looked up from fieldData, so a type taken from the super
				// DataSource above does not take part here.
				String typeName = (String) fieldData.get("type");
				Map typeDef = ds.getBuiltinType(typeName);
				if (typeDef != null) {
					// Builtin values only fill keys that are absent, so explicit and
					// ignore-derived values win.
					if (get("hidden") == null && typeDef.get("hidden") != null) {
						put("hidden", typeDef.get("hidden"));
					}
					if (get("canEdit") == null && typeDef.get("canEdit") != null) {
						put("canEdit", typeDef.get("canEdit"));
					}
				}
			} catch (Exception e) {
				// Any failure here is printed and the field is still built from what was merged.
				e.printStackTrace();
			}
		}
	}
	
	public boolean getBoolean(String key) {
		return DataTools.getBoolean(this, key);
	}

	public String getName() {
		return (String) get("name");
	}

	public boolean isMultiple() {
		return getBoolean("multiple");
	}

	public boolean isDerived() {
		return getBoolean("derived");
	}

	public boolean isRequired() {
		return getBoolean("required");
	}

	public String getType() {
		return (String) get("type");
	}

	public Long getLength() {
		if (get("length") == null)
			return null;
		else
			return new Long(DataTools.getLong(this, "length"));
	}

	public String getTitle() {
		return (String) get("title");
	}

	public boolean isPrimaryKey() {
		return getBoolean("primaryKey");
	}

	public String getForeignKey() {
		return (String) get("foreignKey");
	}

	public String getNativeName() {
		// nativeName wins and fieldName is the fallback; null when neither is set.
		return (String)(get("nativeName") != null ? get("nativeName") : get("fieldName"));
	}

	public String getUniqueProperty() {
		return (String) get("uniqueProperty");
	}

	public boolean isPropertiesOnly() {
		return getBoolean("propertiesOnly");
	}

	public String getValueXPath() {
		return (String) get("valueXPath");
	}

	public boolean isBinary() {
		String type = getType();
		return type != null && (type.equals("binary") ||
		       type.equals("blob") ||
		       type.equals("imageFile"));
	}

	public String getProperty(String key) {
		return (String) get(key);
	}

	/**
	 * Returns the validators of this field, if any.
	 * 
	 * @return List of validators, or null
	 */
	public List getValidators() {
		return (List) get("validators");
	}

	/**
	 * Parse the Field.includeFrom property if present.
	 * 
	 * @return (optional) instance of IncludeFrom
	 */
	public IncludeFromDefinition getIncludeFrom(DSRequest dsRequest) {
		String text = (String) get("includeFrom");

		if (text == null) {
			return null;
		} else {
			// An includeFrom whose DataSource or field cannot be resolved yields null, the same as
			// no includeFrom at all.
			IncludeFromDefinition includeFrom = new IncludeFromDefinition(this, text, dsRequest);
			if (includeFrom.getDataSource() == null || includeFrom.getIncludedField() == null)
				return null;
			else
				return includeFrom;
		}
	}

}
