/*
 * Extends IDerivable without declaring any members of its own.
 */
package com.esri.prt.clients.ce;

public interface IUIDerivable extends IDerivable {

}
