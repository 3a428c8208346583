/* Stand-in for Radaee's PDF native library (librdpdf): empty, so that XPath's static block, which loads it, succeeds. */
