// Stand-in for the Alibaba NUI speech SDK, written from the app's calls; not the maker's code.
package com.alibaba.idst.nui;

/** Keyword-spotting result; the stand-in spots no keywords, so it is always null in callbacks. */
public class KwsResult {}
