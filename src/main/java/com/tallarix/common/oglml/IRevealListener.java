package com.tallarix.common.oglml;

/**
 * The handler a root context keeps for making its built components visible to the user.
 */
public interface IRevealListener {
}
