/*
 * Aggregates every value reported under one key: their count, a running numeric sum, the inferred
 * value type, the raw values and a count of non-finite or non-numeric entries. The type is
 * promoted as values or whole rows arrive: a String makes the row String, and a Number turns a
 * Boolean row into Number. getField turns these totals into column values, computing percentages
 * against a summary row set through setSummary. Rows sort by a compare key in which a trailing
 * space becomes ".||||".
 */
package com.esri.prt.clients.ce;

import com.procedural.ceexport.IReportRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.corebounce.util.NumberUtilities;

/**
 * Corresponds to a row in a report
 *
 */
public class ReportRow implements Comparable<ReportRow>, IReportRow {

    /**
     * Value kind the row aggregates; it decides how sum, average, min and max are computed.
     */
    enum Type {
        Number, Boolean, String
    };

    /**
     * Once the concatenated string sum grows past this many characters, the ellipsis is appended
     * and concatenation stops.
     */
    private static int MAX_STRING_LENGTH = 128;
    private static String ELLIPSIS = "...";

    private String key;
    private String cmpKey;

    private Type type;
    /**
     * Counts every value added, including nulls and non-numeric ones, so it is also the divisor
     * for numeric averages.
     */
    private int N = 0;
    private double numericSum = 0;
    private List<Object> valuesList = new ArrayList<Object>();
    /**
     * Cache for the most frequent value; every add resets it to null so it is recomputed lazily.
     */
    private Object objWithMaxOccur = null;
    
    /**
     * Counts constructor values that are not finite numbers, including Booleans and Strings;
     * merging a row adds its count.
     */
    private int nans;
    
    public ReportRow(String key) {
		this(key, null);
	}
    
    public ReportRow(String key, List<Object> valuesList) {
        this.key = key;
        this.cmpKey = compareKey(key);
        if (valuesList != null) {
            for (Object value : valuesList) {
            	addObject(value); // updates N
            	if (value instanceof Number) {
            		double num = ((Number) value).doubleValue();
            		if (Double.isNaN(num) || Double.isInfinite(num)) {
            			nans++;
            		}
            	} else {
            		nans++;
            	}
            }
        }
    }

    private ReportRow summary;

    /**
     * The mode flag is ignored; the summary may be this row itself, which isSummary checks.
     */
    public void setSummary(ReportRow summary, boolean isInHierarchicalMode) {
        this.summary = summary;
    }
    
    @SuppressWarnings("nls")
	@Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	for (ReportColumn col: ReportColumn.values()) {
    		Object obj = getField(col);
    		sb.append(obj.toString()).append('\t');
    	}
    	// Drops the trailing tab after the last column.
    	sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public void add(ReportRow r, boolean treatKeyAsFullKey) {
        addReportRow(r, treatKeyAsFullKey);
    }

    @SuppressWarnings("nls")
	public Object getField(ReportColumn col) {
		switch (col) {
		case Report: return key;
		case N: return getN();
		// Share of this row's count in the summary's, so 5 values against a summary of 20 gives
		// 25; with no summary it is 0.
		case PercentTotal: return NumberUtilities.valueOf(percent(summary != null ? (getN() / (double)summary.getN()) : 0));
		case Sum: return getObjectSum();
		case Percent: 
			// Reports 0 unless this is a Number row with a summary and both sums come back as
			// Double.
			if (type != Type.Number || summary == null || !(summary.getObjectSum() instanceof Double) || !(getObjectSum() instanceof Double)) {
				return NumberUtilities.valueOf(percent(0));
			}
			return NumberUtilities.valueOf(percent((Double)(getObjectSum()) / ((Double)(summary.getObjectSum()))));
		case Avg: return getObjectAvg();
		case Min: return getObjectMin();
		case Max: return getObjectMax();
		case NaNs: return Integer.valueOf(nans);
		}
		return null;
	}

	private static double percent(double d) {
		return 100 * d;
	}

    public String getKey() {
        return key;
    }

    public int compareTo(ReportRow o) {
        return cmpKey.compareTo(o.cmpKey);
    }

    public String getCompareKey() {
        return cmpKey;
    }

    /**
     * A trailing space is swapped for ".||||"; since '|' sorts after letters and digits, "Area "
     * becomes "Area.||||" and sorts after children such as "Area.total".
     */
    public static String compareKey(String key) {
        if (key.endsWith(" ")) {
            key = key.substring(0, key.length() - 1) + ".||||";
        }
        return key;
    }

    public boolean isSummary() {
        if (summary == this) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equality and hashing use only the raw key, not the compare key.
        return key.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ReportRow && ((ReportRow) o).key.equals(key)) {
            return true;
        }
        return false;
    }

    private void addObject(Object obj) {
    	// A String always makes the row String; the first Number or Boolean sets the type only
    	// while it is still null; a Number upgrades Boolean to Number; nulls leave the type
    	// unchanged but still count.
    	if (obj instanceof String) {
            type = Type.String;
        } else if (type == null && obj instanceof Number) {
            type = Type.Number;
        } else if (type == null && obj instanceof Boolean) {
            type = Type.Boolean;            
        } else if (type == Type.Boolean && obj instanceof Number) {
            type = Type.Number;
        }
        N++;
        objWithMaxOccur = null;
        valuesList.add(obj);
        // Sums only while the type is Number or Boolean, with true as 1, so adding true then 2.5
        // gives 3.5; numbers added to a String row are not summed.
        if (type == Type.Number && obj instanceof Number) {
            numericSum += ((Number) obj).doubleValue();
        } 
        if (type == Type.Number && obj instanceof Boolean) {
            numericSum += ((Boolean) obj) ? 1 : 0;
        }
        if (type == Type.Boolean && obj instanceof Boolean) {
            numericSum += ((Boolean) obj) ? 1 : 0;
        }
    }
    
    private void addReportRow(ReportRow row, boolean treatKeyAsFullKey) {
        // Skips rows whose key ends in a "color" or "unit" hashtag and extends this key, such as
        // "Height.x#unit" under "Height".
        if (reportHasHashtag(row.key) && isChildReportOf(key, row.key)) {
           return;
        }
        nans += row.nans;
        if (row.getType() == Type.String) {
            type = Type.String;
        } else if (type == null && row.getType() == Type.Number) {
            type = Type.Number;
        } else if (type == null && row.getType() == Type.Boolean) {
            type = Type.Boolean;            
        } else if (type == Type.Boolean && row.getType() == Type.Number) {
            type = Type.Number;
        }
        objWithMaxOccur = null;
        valuesList.addAll(row.getValuesList());
        N += row.getN();
        // Adds the other row's sum; for a Boolean row that sum is its Integer count of trues,
        // which the cast below depends on.
        if (type == Type.Number && row.getType() == Type.Number) {
            numericSum += ((Number)row.getObjectSum()).doubleValue();
        }  
        if (type != Type.String && row.getType() == Type.Boolean) {
            numericSum += ((Integer)row.getObjectSum()).doubleValue();
        }
    }
    
    /**
     * Number rows return the running sum, Boolean rows recount the trues from the values, and all
     * others return the string sum, which is "" unless the type is String.
     */
    public Object getObjectSum() {
        if (type == Type.Number) {
            return NumberUtilities.valueOf(numericSum);
        } 
        if (type == Type.Boolean) {
            Integer sum = 0;
            for (Object obj: valuesList) {
                if (Boolean.TRUE.equals(obj)) {
                    sum++;
                }
            }
            return sum;
        }
        return getStringSum();
    }
    
    public String getStringSum() {
        if (type == Type.String) {
            // Each non-null value is followed by ";" and the length check runs after every value,
            // so the result can run past the limit by one value plus the ellipsis.
            StringBuilder concatenated = new StringBuilder();
            for (Object obj: valuesList) {
                if (obj != null) {
                    concatenated.append(obj.toString()).append(";");
                }
                if (concatenated.length() > MAX_STRING_LENGTH) {
                    concatenated.append(ELLIPSIS);
                    break;
                }
            }
            return concatenated.toString();
        }
        return "";
    }
    
    public Object getObjectAvg() {
        if (type == Type.Number) {
            // Divides by N, which also counts non-numeric entries; an empty row gives 0.0.
            return N == 0 ? 0.0 : numericSum / N;
        }
        if (type == Type.Boolean) {
            int nTrue = 0;
            int nFalse = 0;
            for (Object obj: valuesList) {
                if (Boolean.TRUE.equals(obj)) {
                    nTrue++;
                }
                if (Boolean.FALSE.equals(obj)) {
                    nFalse++;
                }
            }
            // Majority vote; a tie returns FALSE.
            return nTrue > nFalse ? Boolean.TRUE : Boolean.FALSE;
        }
        // For String or untyped rows the average is the most frequent value as text, or "" when
        // there are no values.
        if (objWithMaxOccur == null) {
            computeObjectWithMaxOccur();
        }
        return objWithMaxOccur == null ? "" : objWithMaxOccur.toString();
    }

    public Object getObjectMin() {
    	if (type == Type.Number) {
            // Starts at Double.MAX_VALUE, which is returned unchanged if no value is a Number.
            double min = Double.MAX_VALUE;
            for (Object obj: valuesList) {
                if (obj instanceof Number && ((Number)obj).doubleValue() < min) {
                    min = ((Number)obj).doubleValue();
                }
            }
            return min;
        } 
        if (type == Type.Boolean) {
            for (Object obj: valuesList) {
                if (Boolean.FALSE.equals(obj)) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
        String curMin = "\uffff";
        for (Object obj: valuesList) {
            if (obj != null && obj.toString().compareTo(curMin) < 0) {
                curMin = obj.toString();
            }
        }
        return curMin;
    }

    public String getStringMin() {
        if (type == Type.String) {
            String curMin = valuesList.get(0) == null ? "\uffff" : valuesList.get(0).toString();
            for (Object obj: valuesList) {
                if (obj != null && obj.toString().compareTo(curMin) < 0) {
                    curMin = obj.toString();
                }
            }
            return curMin;
        }
        return "";
    }
    
    public Object getObjectMax() {
    	if (type == Type.Number) {
            double max = -Double.MAX_VALUE;
            for (Object obj: valuesList) {
                if (obj instanceof Number && ((Number)obj).doubleValue() > max) {
                    max = ((Number)obj).doubleValue();
                }
            }
            return NumberUtilities.valueOf(max);
        } 
        if (type == Type.Boolean) {
            for (Object obj: valuesList) {
                if (Boolean.TRUE.equals(obj)) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }
        // Starts at "", so any non-empty string replaces it; an all-null list returns "".
        String curMax = "";
        for (Object obj: valuesList) {
            if (obj != null && obj.toString().compareTo(curMax) > 0) {
                curMax = obj.toString();
            }
        }
        return curMax;
    }
    
    @SuppressWarnings("javadoc")
	public Type getType() {
        return type;
    }

    @SuppressWarnings("javadoc")
	public int getN() {
        return N;
    }
    
    private boolean isChildReportOf(String parentKey, String childKey) {
        if (parentKey != null && childKey != null) {
            // Trailing whitespace is trimmed before adding ".", so parent "Area " matches children
            // that start with "Area.".
            if (childKey.startsWith(parentKey.replaceFirst("\\s++$", "") + ".")) {
                return true;
            }
        }
        return false;
    }
    
    private boolean reportHasHashtag(String key) {
        if (key != null) {
            String attr = getReportHashtag(key);
            if (attr.equals("color") || attr.equals("unit")) {
                return true;
            }
        }
        return false;
    }
    
    private String getReportHashtag(String key) {
       String attr = "";
       // Takes the text after the last '#', so "Height#unit" yields "unit"; a '#' at position 0 is
       // ignored.
       if (key.indexOf("#") > 0) {
            String[] hashKey = key.split("#");
            attr = hashKey[hashKey.length - 1];
        }
        return attr;
    }

    @SuppressWarnings("javadoc")
	public List<Object> getValuesList() {
        // Returns the internal list itself, so changes made by callers change this row's values.
        return valuesList;
    }

    /**
     * Counts values in a HashMap, where null is a valid key, and keeps the first value to reach a
     * new highest count: for a, b, b, a the result is b.
     */
    private void computeObjectWithMaxOccur() {
        HashMap<Object, Integer> objMap = new HashMap<Object, Integer>();
        int maxOccur = 0;
        Integer occurCount = 0;
        for (Object obj: valuesList) {
            Integer prevCount = objMap.get(obj);
            if (prevCount == null) {
                occurCount = 1;
            } else {
                occurCount = prevCount + 1;
            }
            objMap.put(obj, occurCount);
            if (occurCount > maxOccur) {
                objWithMaxOccur = obj;
                maxOccur = occurCount;
            }
        }
    }
}
