/*
 * Builds and holds the ordered list of encoder option sets for one generation run. It also keeps
 * the set of Generate targets the run serves and a lookup from each target to the options that
 * produce it. The varargs and collection constructors derive targets from each option's encoder
 * ID. The EnumSet constructor works the other way: it adds the shared print and error encoders,
 * then creates or reuses options for each requested target. getInt and getIntArray read encoder
 * values through the lookup.
 */
package com.esri.prt.clients.ce;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.esri.prt.clients.ce.IDerivable.Generate;

import org.corebounce.collections.RefList;
import org.corebounce.util.TextUtilities;

public class EncoderOptionsList
{
    private static final boolean DBG = false;

    private final RefList<EncoderOptions> options = new RefList<>(EncoderOptions.class, 16);
    /**
     * In the EnumSet constructor this is the caller's own set, not a copy, so add also changes
     * that set.
     */
    private final EnumSet<Generate> generates;
    /**
     * Indexed by Generate ordinal, each entry holds the options that serve that target, or null.
     * Only the constructors fill it, so targets registered later through add have no entry here.
     */
    private final EncoderOptions[] gen2opts = new EncoderOptions[Generate.values().length];

    /**
     * Null until setTreekeys runs, and each call replaces the whole map.
     */
    Map<Generate, ArrayList<String>> treekeyMap;

    public EncoderOptionsList(Collection<EncoderOptions> coll)
    {
        this(coll.toArray(new EncoderOptions[coll.size()]));
    }

    public EncoderOptionsList(EncoderOptions... o)
    {
        // A later option whose encoder maps to the same Generate overwrites the earlier lookup
        // entry. Options whose encoder maps to no target are still listed.
        this.generates = EnumSet.noneOf(Generate.class);
        for (EncoderOptions opt : o) {
            options.add(opt);
            Generate g = CEClient.generateFor(opt.getEncoderInfo().getID());
            if (g != null) {
                generates.add(g);
                gen2opts[g.ordinal()] = opt;
            }
        }
    }

    public EncoderOptionsList(EnumSet<Generate> generates, Object... args) throws CEClientException
    {
        this.generates = generates;

        if (generates.equals(Generate.EXPORT)) {
            options.add(CEClient.OPTS_PRINT_ENCODER_EXPORT);
            options.add(CEClient.OPTS_ERROR_ENCODER_EXPORT);
        } else if (!generates.equals(Generate.FOR_SHAPE_RENDER)) {
            boolean addErrorEncoder = true;
            // args is read as alternating key and value pairs, so an odd length fails on the last
            // key. An errorHandling value of NONE is the only way to leave out the error encoder.
            for (int i = 0; i < args.length; i += 2) {
                if (args[i].equals("errorHandling") && args[i + 1].equals(IPRTDelegate.ErrorHandling.NONE)) addErrorEncoder = false;
            }
            if (addErrorEncoder) options.add(CEClient.OPTS_ERROR_ENCODER);
            if (!generates.equals(Generate.DERIVE_FOR_RENDER_ONLY) || generates.equals(Generate.GEOMETRY_READBACK)) options.add(CEClient.OPTS_PRINT_ENCODER);
        }

        for (Generate generate : generates) {
            switch (generate) {
                case JAVA_SHAPETREE:
                case GEOMETRY:
                    String               encoder = CEClient.encoderFor(generate);
                    EncoderOptions opts    = new EncoderOptions(CEClient.getEncoderInfo(encoder));
                    // The tree and geometry encoders receive only the origin pair, while the
                    // default branch copies every pair.
                    for (int i = 0; i < args.length; i += 2) {
                        if (args[i].equals("origin")) opts.put(args[i].toString(), args[i + 1]);
                    }
                    CEClient.validate(opts);
                    options.add(opts);
                    break;
                case FULL_REPORTS:
                    options.add(CEClient.OPTS_REPORT_ENCODER_EXPORT);
                    break;
                case ATTRIBUTES:
                    options.add(CEClient.ATTRIBUTES_ENCODER.get(0));
                    break;
                case ATTR_USAGE:
                    options.add(CEClient.OPTS_ATTR_USAGE_ENCODER);
                    break;
                default:
                    if (generate == Generate.SHAPE_PICKER_HANDLE) {
                        // served by the render handle's encoder, no own options
                        assert generates.contains(Generate.RENDER_HANDLE);
                        // Continuing skips the lookup update at the loop's end, so this target
                        // gets no gen2opts entry of its own.
                        continue;
                    } else {
                        encoder = CEClient.encoderFor(generate);
                        // Targets with no encoder are skipped entirely, so they are neither listed
                        // nor mapped.
                        if (encoder != null) {
                            opts = new EncoderOptions(CEClient.getEncoderInfo(encoder));
                            for (int i = 0; i < args.length; i += 2)
                                opts.put(args[i].toString(), args[i + 1]);
                            CEClient.validate(opts);
                            options.add(opts);
                        } else continue;
                    }
                    break;
            }
            // Each branch that reaches this point has just appended its options, so the last
            // element serves this target. For shared constants such as the report encoder, the
            // entry is that constant itself.
            gen2opts[generate.ordinal()] = getLast();
        }
    }

    EncoderOptions get(int i)
    {
        return options.get(i);
    }

    public int size()
    {
        return options.size();
    }

    public void add(EncoderOptions opts)
    {
        Generate g = CEClient.generateFor(opts.getEncoderInfo().getID());
        if (g != null) generates.add(g);
        options.add(opts);
    }

    public EncoderOptions getLast()
    {
        return options.get(options.size() - 1);
    }

    public EnumSet<Generate> getGenerates()
    {
        return generates;
    }

    public int[] getIntArray(Generate g, String key)
    {
        // Returns null when no options serve g. Otherwise the stored value is cast, so it must be
        // an int array or null.
        EncoderOptions opts = gen2opts[g.ordinal()];
        return opts != null ? (int[]) opts.get(key) : null;
    }

    /**
     * Stores a copy of the given keys for each of the given targets.
     */
    public void setTreekeys(EnumSet<Generate> targets, List<String> keys)
    {
        treekeyMap = new HashMap<>();
        // Each target gets its own copy, so changes to keys or to another target's list leave it
        // untouched.
        for (Generate g : targets)
            treekeyMap.put(g, new ArrayList<>(keys));
    }

    /**
     * @return the keys stored for the given target, or null if none
     */
    public List<String> getTreekeys(Generate g)
    {
        return treekeyMap != null && treekeyMap.containsKey(g) ? treekeyMap.get(g) : null;
    }

    public int getInt(Generate g, String key)
    {
        EncoderOptions opts = gen2opts[g.ordinal()];
        // Yields 0 when no options serve g, and the stored value must be an Integer for the cast.
        return opts != null ? (Integer) opts.get(key) : 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(TextUtilities.toString(generates)).append('\n');

        for (int i = 0; i < options.size(); i++)
            sb.append('[').append(i).append("]:").append(options.get(i)).append('\n');

        for (int i = 0; i < gen2opts.length; i++) {
            EncoderOptions opt = gen2opts[i];
            if (opt != null) {
                // Finds the list position by identity. If the options are not in the list, idx
                // ends at size().
                int idx = 0;
                for (; idx < options.size(); idx++)
                    if (options.get(idx) == opt) break;
                sb.append(Generate.values()[i]).append(" = [").append(idx).append(']');
            }
        }
        return sb.toString();
    }
}
