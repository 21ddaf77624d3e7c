/*
 * Builds and reads the CGA annotations @Label, which carries a display string, and @PerLayer,
 * which carries a default value. Creation yields rule file annotation objects with one named
 * argument. The readers evaluate the first parameter of a parsed annotation and fall back to an
 * empty string or null instead of throwing.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.lang.cga.ast.ITypedNode;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.util.ClassUtilities;

public final class PRTAnnotations {

	public static final String LABEL = "@Label";
	public static final String POINT2D = "@Point2D";
	public static final String POINT3D = "@Point3D";
	public static final String PER_LAYER = "@PerLayer";

	/**
	 * The single string argument is named label; getLabel reads it back by evaluating parameter 0.
	 */
	public static AbstractRuleFileInfo.CGAAnnot createLabel(String label) {
		final AbstractRuleFileInfo.CGAAnnot labelAnnot = new AbstractRuleFileInfo.CGAAnnot(LABEL);
		final List<AbstractRuleFileInfo.CGAAnnotArgument> args = new ArrayList<>();

		final AbstractRuleFileInfo.CGAAnnotArgument argLabel = new AbstractRuleFileInfo.CGAAnnotArgument(ITypedNode.CGAType.STR, "label");
		argLabel.sval = label;
		args.add(argLabel);

		labelAnnot.setArguments(args);
		return labelAnnot;
	}

	/**
	 * Returns "" when the annotation is absent, has a parameter count other than one, or fails to
	 * evaluate.
	 */
	public static String getLabel(ISimpleAnnotated annoted) {
		final Annotation annot = annoted.getAnnotation(LABEL);
		if (annot == null || annot.getParamCount() != 1)
			return "";
		else {
			try {
				return annot.getParam(0).evalStr();
			} catch (Throwable t) {
				return "";
			}
		}

	}

	/**
	 * Boxing to Integer makes the call resolve to the Object overload instead of recursing into
	 * this one.
	 */
	public static AbstractRuleFileInfo.CGAAnnot createPerLayer(int channelID) throws Exception {
		final Integer chid = channelID;
		return createPerLayer(chid);
	}

	/**
	 * The argument type is chosen by exact runtime class: Boolean maps to BOOL, String to STR, and
	 * Double and Integer both to FLOAT in dval, so 3 is stored as 3.0. Any other class throws, and
	 * a null value fails on getClass.
	 */
	public static AbstractRuleFileInfo.CGAAnnot createPerLayer(Object defVal) throws Exception {
		final AbstractRuleFileInfo.CGAAnnot perLayerAnnot = new AbstractRuleFileInfo.CGAAnnot(PER_LAYER);
		final List<AbstractRuleFileInfo.CGAAnnotArgument> defArgs = new ArrayList<>();
		AbstractRuleFileInfo.CGAAnnotArgument argDef = null;
		if (defVal.getClass() == ClassUtilities.CLS_Boolean) {
			argDef = new AbstractRuleFileInfo.CGAAnnotArgument(ITypedNode.CGAType.BOOL, "default");
			argDef.bval = ((Boolean) defVal).booleanValue();
		} else if (defVal.getClass() == ClassUtilities.CLS_String) {
			argDef = new AbstractRuleFileInfo.CGAAnnotArgument(ITypedNode.CGAType.STR, "default");
			argDef.sval = (String) defVal;
		} else if (defVal.getClass() == ClassUtilities.CLS_Double) {
			argDef = new AbstractRuleFileInfo.CGAAnnotArgument(ITypedNode.CGAType.FLOAT, "default");
			argDef.dval = ((Double) defVal).doubleValue();
		} else if (defVal.getClass() == ClassUtilities.CLS_Integer) {
			argDef = new AbstractRuleFileInfo.CGAAnnotArgument(ITypedNode.CGAType.FLOAT, "default");
			argDef.dval = ((Integer) defVal).intValue();
		} else {
			throw new Exception("unsupported default layer value");
		}
		defArgs.add(argDef);
		perLayerAnnot.setArguments(defArgs);
		return perLayerAnnot;
	}

	/**
	 * The caller picks the evaluation through type. Null comes back for a missing annotation, a
	 * parameter count other than one, a type other than STR, BOOL or FLOAT, or an evaluation
	 * failure.
	 */
	public static Object getLayerDefault(ISimpleAnnotated annoted, ITypedNode.CGAType type) {
		final Annotation annot = annoted.getAnnotation(PER_LAYER);
		if (annot == null || annot.getParamCount() != 1)
			return null;
		else {
			try {
				Object val;
				switch (type) {
				case STR:
					val = annot.getParam(0).evalStr();
					break;
				case BOOL:
					val = annot.getParam(0).evalBool();
					break;
				case FLOAT:
					val = annot.getParam(0).evalFloat();
					break;
				default:
					return null;
				}
				return val;
			} catch (final Throwable t) {
				return null;
			}
		}
	}

}
