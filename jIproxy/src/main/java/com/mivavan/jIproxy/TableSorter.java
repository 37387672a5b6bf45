package com.mivavan.jIproxy;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * <p>Table model that shows the rows of another model in the order of the column whose header
 * was clicked last; a second click on the same header reverses the order. Cells that are no
 * Comparable, such as the status icons, sort by their text (an icon's description).</p>
 */
class TableSorter extends AbstractTableModel {

	private final TableModel model;
	private final TableRowSorter<TableModel> sorter;

	public TableSorter(TableModel model) {
		this.model = model;
		this.sorter = new TableRowSorter<TableModel>(model);
	}

	public void setTableHeader(final JTableHeader header) {
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int col = header.columnAtPoint(e.getPoint());
				if (col >= 0) {
					// toggleSortOrder takes a model index, so the clicked view column is converted
					// first.
					sorter.toggleSortOrder(header.getColumnModel().getColumn(col).getModelIndex());
					// The full change event makes the table re-read every cell, and getValueAt
					// then maps each row through the new order.
					fireTableDataChanged();
				}
			}
		});
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int col) {
		return model.getColumnName(col);
	}

	public Class getColumnClass(int col) {
		return model.getColumnClass(col);
	}

	/**
	 * Maps the view row to the model row; the column passes through, so the tooltip columns
	 * beyond getColumnCount() are read too.
	 */
	public Object getValueAt(int row, int col) {
		return model.getValueAt(sorter.convertRowIndexToModel(row), col);
	}
}
