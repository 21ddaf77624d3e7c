package com.esri.prt.clients.ce;

/**
 * Every callback returns a CEClient.Status and identifies the start rule by its int id.
 */
public interface IErrorDelegate {

	public CEClient.Status assetError(int startRuleId, CEClient.CGAErrorLevel level, String file, String url, String message);

	public CEClient.Status generateError(int startRuleId, CEClient.Status status, String msg);

	public CEClient.Status cgaError(int stage, int startRuleId, CEClient.CGAErrorLevel level, int line, int column, String msg);

}
