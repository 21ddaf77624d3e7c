/*
 * Holds an encoder's default option values and option annotations and answers queries on them. It
 * can copy all defaults, list option keys without the "_state" ones, and fill in options that are
 * absent. Subclasses populate defOptions and annots.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.lang.cga.ast.ISimpleAnnotated;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractEncoderInfo extends AbstractCodecInfo {
    
    protected final Map<String, Object> defOptions = new HashMap<String, Object>();
    protected final LinkedHashMap<String, ISimpleAnnotated> annots = new LinkedHashMap<String, ISimpleAnnotated>();
    
    private String[] keys;
    
    public AbstractEncoderInfo(String id) {
        super(id);
    }
    
    public void getDefaults(Map<String, Object> extract) {
        extract.putAll(defOptions);
    }
    
    /**
     * Computed on the first call and cached, so entries added to defOptions later are not listed.
     * The order follows the HashSet and is unspecified.
     */
    public String[] getKeys() {
        if (keys == null) {
            Set<String> stringSet = new HashSet<String>();
            
            for (String key : defOptions.keySet()) {
                if (key.endsWith("_state"))
                    continue;
                
                stringSet.add(key);
            }
            
            keys = stringSet.toArray(new String[stringSet.size()]);
        }
        
        return keys;
    }
    
    /**
     * Only absent keys are filled. A key present with a null value counts as set and is kept.
     */
    public void fillMissingEntriesWithDefaults(Map<String, Object> options) {
        for (Map.Entry<String, Object> defEntry : defOptions.entrySet()) {
            if (!options.containsKey(defEntry.getKey()))
                options.put(defEntry.getKey(), defEntry.getValue());
        }
    }
    
    public ISimpleAnnotated getAnnotation(String key) {
        return annots.get(key);
    }
    
}
