<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns ODM 1.3 clinical data into the Qualedex form: one record per ItemData. -->
<xsl:stylesheet version="2.0"
        xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:odm="http://www.cdisc.org/ns/odm/v1.3"
        exclude-result-prefixes="odm">
    <xsl:output method="xml" indent="yes"/>

    <xsl:template match="/">
        <records>
            <xsl:for-each select="//odm:ItemData">
                <record study="{ancestor::odm:ClinicalData/@StudyOID}"
                        subject="{ancestor::odm:SubjectData/@SubjectKey}"
                        event="{ancestor::odm:StudyEventData/@StudyEventOID}"
                        form="{ancestor::odm:FormData/@FormOID}"
                        item="{@ItemOID}"
                        value="{@Value}"/>
            </xsl:for-each>
        </records>
    </xsl:template>
</xsl:stylesheet>
