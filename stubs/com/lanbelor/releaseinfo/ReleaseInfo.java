/* Stand-in for the maker's release info library. */
package com.lanbelor.releaseinfo;

/** Base of the classes that hold a build's release information in their getters. */
public class ReleaseInfo {
}
