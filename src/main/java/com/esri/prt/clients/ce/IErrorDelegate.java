package com.esri.prt.clients.ce;

/**
 * Every callback returns a CEClient.Status and identifies the shape by its int id.
 */
public interface IErrorDelegate {

	public CEClient.Status assetError(int shapeID, CEClient.CGAErrorLevel level, String file, String url, String message);

	public CEClient.Status generateError(int shapeID, CEClient.Status status, String msg);

	public CEClient.Status cgaError(int shapeID, int ruleFileIdx, CEClient.CGAErrorLevel level, int line, int column, String msg);

}
