<?xml version="1.0"?>
<!-- Copies a Web Cache configuration as it is, except that the source cache takes the
     destination ORACLEHOME and HOSTNAME and the file becomes release 10.1.2; attribute values that
     start with a source product or bin directory start with the destination one. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@*[starts-with(., '___ps___')]">
    <xsl:attribute name="{name()}" namespace="{namespace-uri()}">
      <xsl:value-of select="concat('___pd___', substring-after(., '___ps___'))"/>
    </xsl:attribute>
  </xsl:template>

  <xsl:template match="@*[starts-with(., '___pss___')]">
    <xsl:attribute name="{name()}" namespace="{namespace-uri()}">
      <xsl:value-of select="concat('___pds___', substring-after(., '___pss___'))"/>
    </xsl:attribute>
  </xsl:template>

  <xsl:template match="@*[starts-with(., '___bs___')]">
    <xsl:attribute name="{name()}" namespace="{namespace-uri()}">
      <xsl:value-of select="concat('___bd___', substring-after(., '___bs___'))"/>
    </xsl:attribute>
  </xsl:template>

  <xsl:template match="@*[starts-with(., '___bss___')]">
    <xsl:attribute name="{name()}" namespace="{namespace-uri()}">
      <xsl:value-of select="concat('___bds___', substring-after(., '___bss___'))"/>
    </xsl:attribute>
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
