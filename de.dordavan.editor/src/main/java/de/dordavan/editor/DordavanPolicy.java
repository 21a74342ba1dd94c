/*
 * Sets the p2 update UI to hide repositories, force a restart after changes, show only the latest
 * versions grouped by category, and list all installable units.
 */
package de.dordavan.editor;

import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.Policy;

public class DordavanPolicy extends Policy {
	public void updateForPreferences() {
		setRepositoriesVisible(false);
		setRestartPolicy(Policy.RESTART_POLICY_FORCE);
		setShowLatestVersionsOnly(true);
		setGroupByCategory(true);
		setShowDrilldownRequirements(false);
		// rather than showing only groups, show all top level items
		setVisibleAvailableIUQuery(QueryUtil.createIUGroupQuery());
		// This call replaces the group query set just before, so every unit is visible.
		setVisibleAvailableIUQuery(QueryUtil.ALL_UNITS);
		
	}
}
