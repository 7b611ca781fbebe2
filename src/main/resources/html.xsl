<?xml version="1.0" encoding="UTF-8"?>
<!-- Default stylesheet: lists every element under the merged root, nested as in the document,
     with its name, its attributes and its text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>

  <xsl:template match="/">
    <html>
      <head>
        <title><xsl:value-of select="name( * )"/></title>
      </head>
      <body>
        <h1><xsl:value-of select="name( * )"/></h1>
        <ul>
          <xsl:apply-templates select="*/*"/>
        </ul>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="*">
    <li>
      <b><xsl:value-of select="name()"/></b>
      <xsl:for-each select="@*">
        <xsl:value-of select="concat( ' ', name(), '=&quot;', ., '&quot;' )"/>
      </xsl:for-each>
      <xsl:for-each select="text()[normalize-space()]">
        <xsl:value-of select="concat( ' ', normalize-space() )"/>
      </xsl:for-each>
      <xsl:if test="*">
        <ul>
          <xsl:apply-templates select="*"/>
        </ul>
      </xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
