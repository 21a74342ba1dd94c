/*
 * Builds the server list of the preference page and keeps it in a ServerModel over the loaded
 * ServerWrapper list. Typing in the filter field passes the text to a ServerFilter and refreshes
 * the table, and clicking a header hands that column's index to the shared sorter. Add opens
 * AddServerDialog and appends its server to the model's data. getServerModel exposes the edited
 * model, getButtonContainer lets the owner place more buttons, and performDefaults reloads the
 * default list.
 */
package de.dordavan.editor.ui;

import de.dordavan.editor.Activator;
import de.dordavan.editor.ServerWrapper;
import de.dordavan.editor.ui.dialogs.AddServerDialog;
import de.dordavan.editor.ui.preferencepages.tables.ServerContentProvider;
import de.dordavan.editor.ui.preferencepages.tables.ServerEditingSupport;
import de.dordavan.editor.ui.preferencepages.tables.ServerFilter;
import de.dordavan.editor.ui.preferencepages.tables.ServerLabelProvider;
import de.dordavan.editor.ui.preferencepages.tables.ServerModel;
import de.dordavan.editor.ui.preferencepages.tables.ServerTableSorter;

import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * The server list of the Servers preference page: a filter field, the table of the stored servers (active,
 * description, URL, login, password) and below it the button container with Add... in its upper half.
 */
public class ServerSelectionContainer extends Composite {

	private final TableViewer viewer;
	private final ServerTableSorter sorter = new ServerTableSorter();
	private final Composite buttonContainer;
	/**
	 * Replaced by each setServers call, so callers must fetch it again after performDefaults
	 * rather than keep an old reference.
	 */
	private ServerModel serverModel;

	public ServerSelectionContainer(Composite parent, int style) {
		super(parent, style);
		// Two columns: the label and filter field share the first row, and the table and button
		// container span both.
		setLayout(new GridLayout(2, false));

		new Label(this, SWT.NONE).setText(Messages.ServerSelectionContainer_0);
		final Text filterText = new Text(this, SWT.BORDER | SWT.SEARCH);
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final ServerFilter filter = new ServerFilter();
		filterText.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				filter.setSearchText(filterText.getText());
				// The viewer field is assigned further down, but this listener runs only on a
				// later Modify event, after the constructor has finished.
				viewer.refresh();
			}
		});

		viewer = new TableViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		String[] titles = { Messages.ServerSelectionContainer_1, Messages.ServerSelectionContainer_2, Messages.ServerSelectionContainer_3,
				Messages.ServerSelectionContainer_4, Messages.ServerSelectionContainer_5 };
		// Pixel widths, one per title and in the same order.
		int[] widths = { 50, 150, 200, 80, 80 };
		for (int i = 0; i < titles.length; i++) {
			// Copied into a final local so that each header listener keeps its own column number.
			final int index = i;
			TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
			column.getColumn().setText(titles[i]);
			column.getColumn().setWidth(widths[i]);
			column.setEditingSupport(new ServerEditingSupport(viewer, i));
			column.getColumn().addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					// A new column sorts descending, and a second click turns the direction.
					sorter.setColumn(index);
					viewer.refresh();
				}
			});
		}
		viewer.setContentProvider(new ServerContentProvider());
		viewer.setLabelProvider(new ServerLabelProvider());
		// Sorter and filter are set before the input is loaded, so the first display is already
		// ordered and filtered.
		viewer.setSorter(sorter);
		viewer.addFilter(filter);
		// getServersPreference falls back to the defaults when the stored value can't be parsed.
		setServers(Activator.getDefault().getServersPreference());

		buttonContainer = new Composite(this, SWT.NONE);
		buttonContainer.setLayout(new FormLayout());
		buttonContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		Button addButton = new Button(buttonContainer, SWT.PUSH);
		addButton.setText(Messages.ServerSelectionContainer_6);
		addButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				AddServerDialog dialog = new AddServerDialog(getShell());
				dialog.open();
				// A null server adds nothing to the model.
				if (dialog.getServer() != null) {
					serverModel.getData().add(dialog.getServer());
					viewer.refresh();
				}
			}
		});
		FormData addButtonData = new FormData();
		// Percent of the container plus a pixel offset: the button fills the width with 5 px
		// margins and the upper half, from 5 px down to 3 px above the middle, so in a 60 px high
		// container it covers 5 to 27.
		addButtonData.top = new FormAttachment(0, 5);
		addButtonData.bottom = new FormAttachment(50, -3);
		addButtonData.left = new FormAttachment(0, 5);
		addButtonData.right = new FormAttachment(100, -5);
		addButton.setLayoutData(addButtonData);
	}

	/**
	 * Model and viewer input are set together, so the table shows the list that the model was
	 * built from.
	 */
	private void setServers(List<ServerWrapper> servers) {
		serverModel = new ServerModel(servers);
		viewer.setInput(servers);
	}

	public Composite getButtonContainer() {
		return buttonContainer;
	}

	public ServerModel getServerModel() {
		return serverModel;
	}

	/**
	 * Only the table and model are reset; nothing is written to the preference store here.
	 */
	public void performDefaults() {
		setServers(Activator.getDefault().getDefaultServersPreference());
	}
}
