/*
 * Stand-in for the stickyheaders library (com.brandongogetap.stickyheaders), which is not served:
 * the mark of a list item that is a header; StickyLayoutManager keeps the current one on top.
 */
package com.brandongogetap.stickyheaders.exposed

interface StickyHeader
