package com.belvenix.js;

import com.belvenix.datasource.ValidationContext;
import com.belvenix.util.DataTools;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.LinkedMap;

/** IBeanFilter implementation that filters only specific keys */
public class KeepPropertiesBeanFilter implements IBeanFilter {
      
    /** Collection of keys (for LinkedHashMaps/Beans) to keep (all others dropped) */ 
    Collection propsToKeep;
    
    /** 
     * @param propsToKeep (Set of String) Collection of keys to keep (all others dropped)
     */
    public KeepPropertiesBeanFilter(Collection propsToKeep) {
        // The collection is kept as passed in, so later changes to it change what filter keeps.
        this.propsToKeep = propsToKeep;
    }
     
    /** Getter method for the field containing keys to keep */
    public Collection getPropsToKeep() {
        return this.propsToKeep;    
    }

    /** Convert the input object to a map and keep only the entries whose keys are in propsToKeep. */
    public Map filter(Object o) throws Exception { 
        Map m;
        // Null input yields null, not an empty map.
        if (o == null) return null;
        if (o instanceof Map) {
            m = (Map)o;
        } else {
            m = DataTools.getProperties(o);
        }

        // LinkedMap keeps insertion order, so the result follows the key order of the source map
        // or bean properties.
        Map result = new LinkedMap();
        for (Iterator i = m.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // Membership uses the collection's contains(), and a kept key whose value is null is
            // still copied.
            if (propsToKeep.contains(key)) result.put(key, m.get(key));
        }
        return result;
    }
    
    /** @see KeepPropertiesBeanFilter#filter(Object) */
    public Map filter(Object o, ValidationContext ignored) throws Exception {
        return filter(o);
    }       
}
