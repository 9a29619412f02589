<?xml version="1.0" encoding="utf-8"?>
<!-- Shows /monitor/metrics as a table: one row a metric, grouped by provider. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/metrics">
    <html>
      <head><title>Probe metrics</title></head>
      <body>
        <h2>Probe metrics</h2>
        <table border="1">
          <tr><th>Provider</th><th>Name</th><th>Value</th><th>Type</th><th>Description</th></tr>
          <xsl:for-each select="provider/metric">
            <tr>
              <td><xsl:value-of select="../@name"/></td>
              <td><xsl:value-of select="@name"/></td>
              <td align="right"><xsl:value-of select="@value"/></td>
              <td><xsl:value-of select="@type"/></td>
              <td><xsl:value-of select="@description"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
