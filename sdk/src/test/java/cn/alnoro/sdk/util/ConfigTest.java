/*
 * Checks how the SDK's configuration classes read XML. parse is given one document holding several
 * config keys. setConfigDir is given a folder with one file per class. Values are then read back
 * per key through getInstance. The xml helper writes a document with one config key holding a
 * single property.
 */
package cn.alnoro.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cn.alnoro.sdk.authorize.util.AuthorizeConfig;
import cn.alnoro.sdk.pay.util.PayConfig;
import cn.alnoro.sdk.power.util.PowerConfig;

public class ConfigTest {

	private static String xml(String key, String name, String value) {
		return "<configs><config key=\"" + key + "\"><property key=\"" + name + "\">" + value + "</property></config></configs>";
	}

	@Test
	public void parseReadsSeveralKeysSideBySide() {
		// The key "default" is what getInstance() without an argument returns, as the first
		// assertion shows.
		SDKConfig.parse("<configs>"
				+ "<config key=\"default\"><property key=\"APP_KEY\">app1</property><property key=\"HOST\">http://127.0.0.1:1</property></config>"
				+ "<config key=\"second\"><property key=\"APP_KEY\">app2</property></config>"
				+ "</configs>");
		assertEquals("app1", SDKConfig.getInstance().APP_KEY);
		assertEquals("http://127.0.0.1:1", SDKConfig.getInstance("default").HOST);
		assertEquals("app2", SDKConfig.getInstance("second").APP_KEY);
		// "second" sets no HOST, so this expects the value a key has when the property is left
		// out.
		assertEquals("http://api.vendor.example", SDKConfig.getInstance("second").HOST);
	}

	@Test
	public void setConfigDirReadsTheFolder(@TempDir Path dir) throws Exception {
		// Each class reads its own file name from the folder: SDKConfig reads alnoro-sdk.xml,
		// AuthorizeConfig alnoro-authorize.xml, PowerConfig alnoro-power.xml and PayConfig
		// alnoro-pay.xml, all under the key "dir".
		write(dir, "alnoro-sdk.xml", xml("dir", "APP_KEY", "from-dir"));
		write(dir, "alnoro-authorize.xml", xml("dir", "USER_ROLE_TABLE", "DIR_ROLE"));
		write(dir, "alnoro-power.xml", xml("dir", "USER_POWER_TABLE", "DIR_POWER"));
		write(dir, "alnoro-pay.xml", xml("dir", "MCH_ID", "dir-mch"));
		File folder = dir.toFile();
		// Each class is pointed at the folder separately; only after all four calls are their
		// "dir" settings read.
		SDKConfig.setConfigDir(folder);
		AuthorizeConfig.setConfigDir(folder);
		PowerConfig.setConfigDir(folder);
		PayConfig.setConfigDir(folder);
		assertEquals("from-dir", SDKConfig.getInstance("dir").APP_KEY);
		assertEquals("DIR_ROLE", AuthorizeConfig.getInstance("dir").USER_ROLE_TABLE);
		assertEquals("DIR_POWER", PowerConfig.getInstance("dir").USER_POWER_TABLE);
		assertEquals("dir-mch", PayConfig.getInstance("dir").MCH_ID);
	}

	private static void write(Path dir, String name, String content) throws Exception {
		// UTF-8 bytes, so the file content matches the string built in Java.
		Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8));
	}
}
