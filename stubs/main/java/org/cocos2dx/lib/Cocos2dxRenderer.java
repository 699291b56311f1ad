// Stand-in for the cocos2d-x engine's Cocos2dxRenderer (the engine can't be had here).
package org.cocos2dx.lib;

/** The engine's renderer; nothing renders here. */
public class Cocos2dxRenderer {
}
