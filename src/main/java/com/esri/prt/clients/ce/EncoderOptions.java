/*
 * An insertion-ordered option map bound to a required EncoderInfo, holding values plus state
 * entries under the key with "_state" appended. States are stored as enum name strings and parsed
 * back by getState, while put turns any Enum value into its ordinal. toString lists ordinary
 * options first and @PerLayer options after a header. getLayerOptions builds per-layer option
 * descriptors from the encoder defaults in sorted order.
 */
package com.esri.prt.clients.ce;

import com.esri.lang.cga.ast.Annotation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.corebounce.rcp.Log;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;

/**
 * A {@link LinkedHashMap} of encoder options. keys: name-value-pairs. Option
 * states are stored under keys ending with "_state".
 */
public final class EncoderOptions extends LinkedHashMap<String, Object> {

	private static final Log log = Activator.getDefault().log;

	private static final long serialVersionUID = 2161654833231698471L;

	/**
	 * Key-suffix for state of an option.
	 */
	public static final String STATE_SUFFIX = "_state";
	
	/**
	 * The enumeration of all option states.
	 */
	public enum OptionState {

		/**
		 * The state enabled.
		 */
		ENABLED,
		/**
		 * The state disabled.
		 */
		DISABLED,
		/**
		 * The state hidden.
		 */
		HIDDEN;
	}

	private final EncoderInfo info;

    public EncoderOptions(EncoderInfo info) {
        // Every constructor rejects null info, so toString and getLayerOptions can dereference it.
        if (info==null) throw new NullPointerException("info == null");
        this.info = info;
    }
    
    public EncoderOptions(EncoderInfo info, int capacity) {
        super(capacity);
        if (info==null) throw new NullPointerException("info == null");
        this.info = info;
    }
    
    public EncoderOptions(EncoderInfo info, EncoderOptions src) {
        super(src);
        if (info==null) throw new NullPointerException("info == null");
        this.info = info;
    }

	public EncoderOptions copy() {
		try {
			EncoderOptions opts = new EncoderOptions(info);
			for (Map.Entry<String, Object> e : this.entrySet()) {
				Object v = e.getValue();
				// Array values are copied with ArrayUtilities.copyOf and other values are shared.
				// A null value makes getClass throw, which is logged, and copy then returns null.
				opts.put(e.getKey(), v.getClass().isArray() ? ArrayUtilities.copyOf(v) : v);
			}
			return opts;
		} catch (Throwable e) {
			log.severeNoDialog(e);
		}
		return null;
	}
	
	public boolean hasState(String optionName) {
        // For example, "scale" is checked under "scale_state".
        return containsKey(optionName+STATE_SUFFIX);
	}

    public static boolean isStateKey(String key) {
        return key.endsWith(STATE_SUFFIX);
    }
    
    public OptionState getState(String optionName) {
        // Needs the state entry to exist; a missing entry passes null to valueOf, which throws.
        return OptionState.valueOf((String)get(optionName+STATE_SUFFIX));
    }
        
    public void putState(String optionName, OptionState state) {
        // Stored as the name string so that put's ordinal conversion does not apply and getState
        // can parse it back.
        put(optionName+STATE_SUFFIX, state.toString());
    }

    /*
	 * (non-Javadoc)
	 *
	 * @see java.util.AbstractMap#toString()
	 */
	@Override
	public String toString() {
		StringBuilder os = new StringBuilder();
		os.append(info.getID()).append('\n');
		for (Map.Entry<String, Object> e : this.entrySet()) {
			// Options annotated @PerLayer are skipped here and printed in the second pass; state
			// keys appear only as the parenthesised state.
			if (info.getAnnotation(e.getKey())!=null && info.getAnnotation(e.getKey()).getAnnotation("@PerLayer")!=null)
				continue;
			
			if (isStateKey(e.getKey()))
				continue;
			
			// The key is padded to 30 characters and the value to 80.
			os.append(String.format("    %-30s", e.getKey())).append(" = ").append(String.format("%-80s", TextUtilities.toString(e.getValue())));
			if (hasState(e.getKey()))
			    os.append(" (").append(getState(e.getKey())).append(")");
			os.append("\n");
		}
		
		final StringBuilder layerOptions = new StringBuilder();
		for (Map.Entry<String, Object> e : this.entrySet()) {
			if (info.getAnnotation(e.getKey())!=null && info.getAnnotation(e.getKey()).getAnnotation("@PerLayer")!=null && !isStateKey(e.getKey())) { 
				layerOptions.append(String.format("    %-30s", e.getKey())).append(" = ").append(String.format("%-80s", TextUtilities.toString(e.getValue())));
        		if (hasState(e.getKey()))
        			layerOptions.append(" (").append(getState(e.getKey())).append(")");
        		layerOptions.append("\n");
			}
		}
		
		if (layerOptions.length()>0) {
			// The header is added only when at least one per-layer option was found.
			os.append(I18N.PER_LAYER_OPTIONS_N.value()).append(layerOptions);
		}
		
		return os.toString();
	}

	/**
	 * Returns the per-layer options, keyed by option key.
     *
     * @param layerIndex the layer index
     * @param layerNames the layer names
	 * @return a map
	 */
	public LinkedHashMap<String, LayerEncoderOption> getLayerOptions(int layerIndex, String[] layerNames) {
    	Map<String, Object> defs = new HashMap<String, Object>();
		info.getDefaults(defs);
		
    	// The TreeSet orders by LayerEncoderOption's comparison and drops any option that compares
    	// equal to one already added.
    	TreeSet<LayerEncoderOption> pane_options = new TreeSet<LayerEncoderOption>();
		

		for (Map.Entry<String, Object> e : defs.entrySet()) {
			final String k = e.getKey();
			
			if (k.equals(EncoderInfo.NAME)) {
				continue;
			}
			
			if (k.endsWith(EncoderOptions.STATE_SUFFIX)) {
				continue;
			}

			// The cast assumes the info's annotations are EncoderOptionAnnotation instances, as
			// EncoderInfo stores them.
			EncoderOptionAnnotation a = (EncoderOptionAnnotation) info.getAnnotation(k);
			if (a!=null && Annotation.has(a, "@PerLayer")) {
                pane_options.add(new LayerEncoderOption(k, ClassUtilities.getComponentType(e.getValue().getClass()), a, layerIndex));
			}

		}
		
		LinkedHashMap<String, LayerEncoderOption> layerOptions = new LinkedHashMap<String, LayerEncoderOption>();
		// The LinkedHashMap keeps the sorted order of the set.
		for (LayerEncoderOption o : pane_options) {
			layerOptions.put(o.getKey(), o);
		}
		
    	return layerOptions;
    }    
    
    public EncoderInfo getEncoderInfo() {
    	return info;
    }

	@Override
	public Object put(String key, Object value) {
		if (value instanceof Enum<?>) {
			// For example, OptionState.HIDDEN is stored as the Integer 2.
			value = ((Enum<?>)value).ordinal();
		}
		return super.put(key, value);
	}
}
