/*
 * Runs PowerUtil's calls against the stub platform and reads each change back through the list
 * calls: a new power appears in the inherited list, a role is granted with flag 1 and removed with
 * flag 0, and data grants are made in three call forms.
 */
package cn.alnoro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.anyline.entity.DataRow;
import org.anyline.entity.DataSet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.alnoro.sdk.power.util.PowerUtil;

/** Power administration: PowerUtil's signed calls, and what they store seen by the list calls */
public class PowerTest {

	@BeforeAll
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void powerAdministration() throws Exception {
		PowerUtil util = PowerUtil.getInstance();
		String admin = Host.openid("admin");
		String account = Host.user("power");
		String user = Host.openid(account);
		assertEquals("user,report.view", util.userPowerList(admin).concat("CODE"));
		assertEquals("admin,editor", util.userRoleList(admin).concat("CODE"));
		// admin's department list holds both departments, while its data for user.view holds only
		// dept-a.
		assertEquals("dept-a,dept-b", util.getDeptList(admin).concat("CODE"));
		assertEquals("dept-a", util.userPowerDataList(admin, "user.view").concat("CODE"));

		DataSet powers = new DataSet();
		DataRow power = new DataRow();
		// A time-based suffix keeps the code new on each run, so exactly one row with it is
		// expected.
		power.put("CODE", "user.lock" + System.nanoTime());
		power.put("NM", "锁定用户");
		power.put("PID", "user");
		powers.add(power);
		assertTrue(util.savePowers(powers).getBoolean("result", false));
		assertTrue(util.permiListDownInheritance(admin).getRows("CODE", power.getString("CODE")).size() == 1);

		assertFalse(util.hasRole(user, "auditor"));
		assertTrue(util.siteSettingsAdministrator("审核", "auditor", "admin", Arrays.asList(user), Arrays.asList("1")).getBoolean("result", false));
		assertTrue(util.hasRole(user, "auditor"));
		assertEquals(account, util.roleUserList("auditor").getString(0, "ACCOUNT"));
		util.siteSettingsAdministrator("审核", "auditor", "admin", Arrays.asList(user), Arrays.asList("0"));
		assertFalse(util.hasRole(user, "auditor"));

		assertTrue(util.dataAuthReport("dept-x", "X部", null, user, Arrays.asList("report.view")).getBoolean("result", false));
		assertEquals("dept-x", util.userPowerDataList(user, "report.view").concat("CODE"));
		// Without a power list the grant applies to any power, which the query with an unlisted
		// power shows.
		util.dataAuthReport("dept-y", "Y部", null, Arrays.asList(user));
		assertEquals("dept-y", util.userPowerDataList(user, "any.power").concat("CODE"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("DATA_CODE", "dept-z");
		// This form names the user by account, not openid.
		params.put("USER_ID", account);
		params.put("POWERS", "user.view");
		util.dataAuthReport(params);
		// dept-y comes from the grant for any power and dept-z from the one for user.view.
		assertEquals("dept-y,dept-z", util.userPowerDataList(user, "user.view").concat("CODE"));
	}
}
