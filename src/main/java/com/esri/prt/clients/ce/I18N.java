/*
 * Message keys whose constant names are looked up in a localized resource bundle that is loaded
 * once when the enum is initialized. value returns the text for a key, and value with arguments
 * fills the text in through MessageFormat. A missing bundle or key yields a flagged form of the
 * key name instead.
 */
package com.esri.prt.clients.ce;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N
{
    INTERNAL_ERROR,
    PRT_LOCATIONS_SEARCHED,
    OUT_OF_MEMORY_ex_getMessage_WE_STRONGLY_RECOMMEND_TO_DELETE_GENERATED_MODELS_AND_SAVE_THE_CURRENT_SCENE_IMMEDIATELY,
    PER_LAYER_OPTIONS_N,
    SHAPE_ctx_getDerivables_0,
    EXPORTING_shapeString_ctx_TO_getBaseDir,
    ctx_getNumDerivables_SHAPES,
    GENERATING_OCCLUDERS,
    GENERATING_MODELS,
    PROCESSING_r_VIEWPORT_ITEMS,
    GENERATING_type,
    CHECK_LOG_getException_ctx_getNumDerivables_getMessage,
    DONE_WITH_shapeString_ctx,
    PROCESSING_shapeString_ctx,
    _1_MODEL,
    MODELS,
    SHAPES,
    _1_OCCLUDER,
    ctx_getNumDerivables_OCCLUDERS,
    PROJECTED,
    GEOGRAPHIC,
    ATTRIBUTES,
    RULES,
    ANNOTATIONS_info_getAnnotations_size,
    IMPORTS_rfi_imports_size;

    /**
     * Null when loading failed, and every lookup then treats the key as missing.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

    static ResourceBundle getBundle() {
        try {
            // Resolves bundle names under OSGI-INF/l10n/. For example, base name I18N in a German
            // default locale becomes OSGI-INF/l10n/I18N_de.
            return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control()
            {
                @Override
                public String toBundleName(String baseName, Locale locale)
                {
                    String bundleName = super.toBundleName(baseName, locale);
                    // The prefix goes in front of the locale-suffixed name, so only the directory
                    // changes and the naming scheme stays the same.
                    return "OSGI-INF/l10n/" + bundleName;
                }
            });
        } catch (Throwable t) {
            // Any failure, including a missing bundle, is printed and swallowed, so enum
            // initialization still succeeds.
            t.printStackTrace();
            return null;
        }
    }

    /**
     * @return the value string for this key.
     */
    public String value()
    {
        if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(this.toString())) return I18Ncaf.flagText(this.toString());
        return RESOURCE_BUNDLE.getString(this.toString());
    }

    /**
     * @param args array of arguments for the format-manager
     * @return formatted string filled with the arguments.
     */
    public String value(Object... args)
    {
        if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(this.toString())) return I18Ncaf.flagText(this.toString());
        // Placeholders are filled by position: a text Processing {0} with the argument A gives
        // Processing A.
        return MessageFormat.format(RESOURCE_BUNDLE.getString(this.toString()), args);
    }
}
