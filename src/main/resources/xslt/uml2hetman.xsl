<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns a UML state machine or activity graph, exported as XMI 1.x, into a workflow (hetman)
  process definition:

    <process name="..." prefix="..." manager="...">
      <node id="..." kind="initial|state|final (or the kind of another pseudostate: choice, fork, ...)"/>
      <transition from="node id" to="node id" name="..."/>
    </process>

  A node's id is its UML name (the xmi.id when it has none); it becomes part of the codes of
  the Palio objects of the transitions that lead to it (<prefix>.<node id>.condition, .action,
  .form). Elements are matched by local name, so any namespace prefix of the XMI will do.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

	<xsl:output method="xml" indent="yes" encoding="UTF-8"/>

	<xsl:param name="processName"/>
	<xsl:param name="processPrefix"/>
	<xsl:param name="processManager"/>

	<!-- the states of the diagram (definitions carry xmi.id, references only xmi.idref) -->
	<xsl:key name="vertex" use="@xmi.id"
		match="*[@xmi.id][local-name()='SimpleState' or local-name()='ActionState' or local-name()='Pseudostate' or local-name()='FinalState']"/>

	<xsl:template match="/">
		<process name="{$processName}" prefix="{$processPrefix}" manager="{$processManager}">
			<xsl:for-each select="//*[@xmi.id][local-name()='SimpleState' or local-name()='ActionState' or local-name()='Pseudostate' or local-name()='FinalState']">
				<node>
					<xsl:attribute name="id">
						<xsl:apply-templates select="." mode="id"/>
					</xsl:attribute>
					<xsl:attribute name="kind">
						<xsl:choose>
							<xsl:when test="local-name()='Pseudostate' and (not(@kind) or @kind='initial')">initial</xsl:when>
							<xsl:when test="local-name()='Pseudostate'">
								<xsl:value-of select="@kind"/>
							</xsl:when>
							<xsl:when test="local-name()='FinalState'">final</xsl:when>
							<xsl:otherwise>state</xsl:otherwise>
						</xsl:choose>
					</xsl:attribute>
				</node>
			</xsl:for-each>
			<xsl:for-each select="//*[local-name()='Transition'][@xmi.id]">
				<transition>
					<xsl:attribute name="from">
						<xsl:apply-templates select="key('vertex', *[local-name()='Transition.source']/*/@xmi.idref)" mode="id"/>
					</xsl:attribute>
					<xsl:attribute name="to">
						<xsl:apply-templates select="key('vertex', *[local-name()='Transition.target']/*/@xmi.idref)" mode="id"/>
					</xsl:attribute>
					<xsl:if test="normalize-space(@name) != ''">
						<xsl:attribute name="name">
							<xsl:value-of select="normalize-space(@name)"/>
						</xsl:attribute>
					</xsl:if>
				</transition>
			</xsl:for-each>
		</process>
	</xsl:template>

	<!-- a state's id: its name, or its xmi.id when it has no name -->
	<xsl:template match="*" mode="id">
		<xsl:choose>
			<xsl:when test="normalize-space(@name) != ''">
				<xsl:value-of select="normalize-space(@name)"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:value-of select="@xmi.id"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

</xsl:stylesheet>
