package com.wm.io.comm;

/**
 * The settings that a link was opened with (where it connects, how it authenticates); the
 * kind of link defines what they hold.
 */
public interface ILinkParameters {
}
