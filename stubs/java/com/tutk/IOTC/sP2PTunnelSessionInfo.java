package com.tutk.IOTC;

/**
 * Stand-in for the class of the same name in the TUTK P2P tunnel SDK (vendor library, not
 * published on a registry): the session info handed to IP2PTunnelCallback. The app only passes
 * it along, so it carries no members here.
 */
public class sP2PTunnelSessionInfo {
}
