/*
 * Marker interface that adds no methods to NativeInfoStreamInterface's stream contract.
 */
package com.zennono.accountInfo;

public interface AccountInfoInterface extends NativeInfoStreamInterface {

}
