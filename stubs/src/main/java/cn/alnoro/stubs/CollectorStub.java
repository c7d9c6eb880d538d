/*
 * Stand-in (stubs/) for two outside services: the exception collector that GlobalExceptionHandler posts its
 * reports to (alnoro.exception.server, here POST /exception: printed and kept), and the IP location service
 * that SDKUtil.ipLocation asks (/8aQDcjqpAAV3otqbppnN2DJv/api.php?query=IP&resource_id=6006), answered from
 * a small table of address ranges.
 */
package cn.alnoro.stubs;

import static cn.alnoro.stubs.StubServer.row;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CollectorStub {
	public final List<Map<String, Object>> reports = new CopyOnWriteArrayList<Map<String, Object>>();
	private static final String[][] LOCATIONS = {
		{"127.0.0.0", "127.255.255.255", "本机地址"},
		{"10.0.0.0", "10.255.255.255", "局域网"},
		{"172.16.0.0", "172.31.255.255", "局域网"},
		{"192.168.0.0", "192.168.255.255", "局域网"},
		{"192.0.2.0", "192.0.2.255", "文档示例地址 TEST-NET-1"},
		{"198.51.100.0", "198.51.100.255", "文档示例地址 TEST-NET-2"},
		{"203.0.113.0", "203.0.113.255", "文档示例地址 TEST-NET-3"},
	};

	CollectorStub(StubServer stubs) {
		stubs.route("/exception", c -> {
			@SuppressWarnings("unchecked")
			Map<String, Object> report = StubServer.JSON.readValue(c.body, Map.class);
			reports.add(report);
			System.out.println("[exception report] " + c.body);
			c.json(row("result", true));
		});
		stubs.route("/8aQDcjqpAAV3otqbppnN2DJv/api.php", c -> {
			String ip = c.param("query");
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			long number = number(ip);
			for (String[] range : LOCATIONS) {
				if (number >= 0 && number >= number(range[0]) && number <= number(range[1])) {
					data.add(row("origip", ip, "location", range[2]));
					break;
				}
			}
			c.json(row("status", "0", "data", data));
		});
	}

	/** an IPv4 address as a number, -1 when it is none */
	private static long number(String ip) {
		String[] parts = null == ip ? new String[0] : ip.trim().split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long number = 0;
		for (String part : parts) {
			try {
				int value = Integer.parseInt(part);
				if (value < 0 || value > 255) {
					return -1;
				}
				number = number * 256 + value;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return number;
	}
}
