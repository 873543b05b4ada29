<?xml version="1.0"?>
<!-- Copies a Web Cache configuration as it is, except that the source cache takes the
     destination ORACLEHOME and HOSTNAME and the file becomes release 10.1.2. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="*[local-name()='CACHE'][@ORACLEHOME={3} and @HOSTNAME={4}]/@ORACLEHOME">
    <xsl:attribute name="ORACLEHOME">{5}</xsl:attribute>
  </xsl:template>

  <xsl:template match="*[local-name()='CACHE'][@ORACLEHOME={3} and @HOSTNAME={4}]/@HOSTNAME">
    <xsl:attribute name="HOSTNAME">{6}</xsl:attribute>
  </xsl:template>

  <xsl:template match="*[local-name()='VERSION']/@DTD_VERSION">
    <xsl:attribute name="DTD_VERSION">10.1.2</xsl:attribute>
  </xsl:template>
</xsl:stylesheet>
