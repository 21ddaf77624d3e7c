/*
 * Declares one method through which implementing classes supply a RuleFile.
 */
package com.esri.prt.clients.ce;

public interface IRuleFileProvider {

    public RuleFile getRuleFile();
}
