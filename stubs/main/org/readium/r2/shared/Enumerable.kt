// Stand-in for the Readium toolkit's Enumerable setting (not fetched here): only what this project calls.
package org.readium.r2.shared

class Enumerable(var index: Int)
