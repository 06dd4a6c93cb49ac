/*
 * Stamps the target version into the active DQD configuration XML stored in the datamart.
 * migrateDqdConfig wraps migrate, which reads the configuration text of the row whose CFG_STATE is
 * ACTIVE, passes it through updateConfigXml and writes the result back with an UPDATE on the same
 * state. Any failure along the way surfaces as a single DqdException.
 */
package com.garnolor.dqd.upgrade.migrations;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.xml.XmlDomUtil;
import com.garnolor.dqc.commons.version.VersionInfo;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.upgrade.utils.DqdDbUpgradeService;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DefaultDqdConfigMigration {
  /**
   * Used both as the root attribute name and as the child element name that carry the version.
   */
  public static final String VERSION_ELEMENT = "version";

  private final ILogger logger;
  private final DqdDbUpgradeService dbService;
  private final VersionInfo version;


  public DefaultDqdConfigMigration(ILogger logger, DqdDbUpgradeService dbService, VersionInfo version) {
    this.logger = logger;
    this.dbService = dbService;
    this.version = version;
  }

  public void migrateDqdConfig() throws DqdException {
    try {
      migrate();
    } catch (Exception e) {
      throw new DqdException("An exception occurred during the upgrade of DQD configuration.", e);
    }
  }

  private void migrate() throws IOException, SAXException, SQLException {
    String cfgTable = dbService.getTableName("D_CFG", false);

    String xml;
    String statementStr = MessageFormat.format("SELECT CFG_CFG FROM {0} WHERE CFG_STATE = ?", cfgTable);
    try (PreparedStatement statement = dbService.createPreparedStatement(statementStr)) {
      statement.setString(1, "ACTIVE");
      try (ResultSet resultSet = statement.executeQuery()) {
        // Only the first ACTIVE row is read; if none exists, the migration logs a warning and
        // returns without writing anything.
        if (resultSet.next()) {
          xml = resultSet.getString(1);
        } else {
          logger.warn("Cannot find active configuration. Skipping migration of DQD configuration.");
          return;
        }
      }
    }

    xml = updateConfigXml(xml);

    // The UPDATE matches on state rather than on a row key, so it rewrites every row currently
    // marked ACTIVE.
    statementStr = MessageFormat.format("UPDATE {0} SET CFG_CFG = ? WHERE CFG_STATE = ?", cfgTable);
    try (PreparedStatement updateStatement = dbService.createPreparedStatement(statementStr)) {
      updateStatement.setString(1, xml);
      updateStatement.setString(2, "ACTIVE");
      updateStatement.executeUpdate();
    }
  }

  private String updateConfigXml(String xml) throws IOException, SAXException {
    Element root = XmlDomUtil.createRootElementFromString(xml);

    // Precedence: a version attribute on the root wins, then a single child element named version,
    // and only if neither exists is a new element appended.
    Attr attrVersion = root.getAttributeNode(VERSION_ELEMENT);
    if (attrVersion != null) {
      attrVersion.setValue(version.toString());
    } else {
      Element versionElement = XmlDomUtil.getSingleChild(root, VERSION_ELEMENT, false);
      if (versionElement != null) {
        versionElement.setTextContent(version.toString());
      } else {
        logger.warn("Version info in DQD config is missing. Adding version info automatically. Is the DQD configuration correct?");
        versionElement = XmlDomUtil.appendNewElement(root, VERSION_ELEMENT);
        versionElement.setTextContent(version.toString());
      }
    }

    return XmlDomUtil.xmlToString(root);
  }
}
