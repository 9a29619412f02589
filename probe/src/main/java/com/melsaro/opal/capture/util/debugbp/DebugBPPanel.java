/*
 * Builds a Swing dashboard that shows buffer statistics pushed in by callers through its setter
 * methods, and lists individual buffers in a table. The constructor first creates every field and
 * then lays them out, so the layout step always sees built components. Each setter formats a
 * number into a read-only text field, and the time and health setters also colour the field
 * against a threshold. Buffer rows are stored by setBufferData in the nested table model, but the
 * table only redraws after dataUpdated hands the change notification to the Swing event thread.
 */
package com.melsaro.opal.capture.util.debugbp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;

public class DebugBPPanel extends JPanel
{
    /**
     * Refresh period in milliseconds, returned by getRefreshRate whenever the refresh field text
     * cannot be parsed.
     */
    public static final int DEFAULT_REFRESH = 5000;

    /**
     * US-locale formats give the same separators on every machine, for example 1234.5 shows as
     * "1,234.5" whatever the default locale is.
     */
    private NumberFormat integerFormat;
    private NumberFormat usageFormat;

    /**
     * Holds the normal background of a text field, captured before any colour is changed, so the
     * threshold setters can restore it.
     */
    Color defaultColor;
    private JTextField refreshRate;
    private JTextField totalUsage;
    private JTextField privateUsage;
    private JTextField sharedUsage;
    private JTextField lastTimeSpent;
    private JTextField lastAmountFlushed;
    private JTextField maxTimeSpent;
    private JTextField flushCount;
    private JTextField latencyTrimEffect;
    private JTextField latencyTrim;
    private JTextField load;
    private JTextField health;

    /**
     * The table reads its rows from this model, and the setters below write into it.
     */
    private DebugBPModel bufModel;
    private JTable bufferTable;

    private JTextField status;

    private void createComponents()
    {
        // Integer-only parsing makes "2.5" in the refresh field parse as 2.
        integerFormat = NumberFormat.getNumberInstance(Locale.US);
        integerFormat.setParseIntegerOnly(true);

        usageFormat = NumberFormat.getNumberInstance(Locale.US);
        // Caps fractions at two digits, so 12.3456 shows as "12.35".
        usageFormat.setMaximumFractionDigits(2);

        refreshRate = new JTextField(3);
        // Seconds; matches DEFAULT_REFRESH, since getRefreshRate multiplies by 1000.
        refreshRate.setText("5");
        refreshRate.setHorizontalAlignment(JTextField.RIGHT);
        totalUsage = new JTextField(7);
        totalUsage.setEditable(false);
        totalUsage.setHorizontalAlignment(JTextField.RIGHT);
        privateUsage = new JTextField(7);
        privateUsage.setEditable(false);
        privateUsage.setHorizontalAlignment(JTextField.RIGHT);
        sharedUsage = new JTextField(7);
        sharedUsage.setEditable(false);
        sharedUsage.setHorizontalAlignment(JTextField.RIGHT);

        lastTimeSpent = new JTextField(7);
        lastTimeSpent.setEditable(false);
        lastTimeSpent.setHorizontalAlignment(JTextField.RIGHT);
        lastAmountFlushed = new JTextField(7);
        lastAmountFlushed.setEditable(false);
        lastAmountFlushed.setHorizontalAlignment(JTextField.RIGHT);
        maxTimeSpent = new JTextField(7);
        maxTimeSpent.setEditable(false);
        maxTimeSpent.setHorizontalAlignment(JTextField.RIGHT);

        flushCount = new JTextField(3);
        flushCount.setEditable(false);
        flushCount.setHorizontalAlignment(JTextField.RIGHT);

        latencyTrimEffect = new JTextField(7);
        latencyTrimEffect.setEditable(false);
        latencyTrimEffect.setHorizontalAlignment(JTextField.RIGHT);

        latencyTrim = new JTextField(7);
        latencyTrim.setEditable(false);
        latencyTrim.setHorizontalAlignment(JTextField.RIGHT);

        load = new JTextField(7);
        load.setEditable(false);
        load.setHorizontalAlignment(JTextField.RIGHT);

        health = new JTextField(3);
        health.setEditable(false);
        health.setHorizontalAlignment(JTextField.RIGHT);

        bufModel = new DebugBPModel(this);
        bufferTable = new JTable(bufModel);
        bufModel = new DebugBPModel(this);
        bufferTable = new JTable(bufModel);

        // Read here, while no setter has yet recoloured lastTimeSpent.
        defaultColor = lastTimeSpent.getBackground();

        status = new JTextField();
        status.setEditable(false);
    }

    private void buildPanel()
    {
        // The grid has four columns, each row holding label, value, label, value; row 1 is left
        // unused.
        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1.0d;
        gbc.weighty = 0d;

        // total usage
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(new JLabel("Total usage : "), gbc);
        gbc.gridx = 1; gbc.gridy = 0; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(totalUsage, gbc);

        // refresh panel
        JPanel refreshPanel = new JPanel();
        refreshPanel.add(new JLabel("Refresh rate(s):"));
        refreshPanel.add(refreshRate);
        refreshPanel.setBorder(LineBorder.createBlackLineBorder());
        gbc.gridx = 2; gbc.gridy = 0; gbc.gridwidth = 2; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(refreshPanel, gbc);

        // flush count since last refresh
        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(new JLabel("Flushes since last refresh: "), gbc);
        gbc.gridx = 1; gbc.gridy = 2; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(flushCount, gbc);

        // max time spent
        gbc.gridx = 2; gbc.gridy = 2; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(new JLabel("Max. flush time (s): "), gbc);
        gbc.gridx = 3; gbc.gridy = 2; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(maxTimeSpent, gbc);

        // last time spent
        gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(new JLabel("Last time in flush (s): "), gbc);
        gbc.gridx = 1; gbc.gridy = 3; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(lastTimeSpent, gbc);

        // last amt flushed
        gbc.gridx = 2; gbc.gridy = 3; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(new JLabel("Last amt. flushed: "), gbc);
        gbc.gridx = 3; gbc.gridy = 3; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(lastAmountFlushed, gbc);

        // latency trim effect
        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(new JLabel("# trimmed events: "), gbc);
        gbc.gridx = 1; gbc.gridy = 4; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(latencyTrimEffect, gbc);

        // actual latency trim
        gbc.gridx = 2; gbc.gridy = 4; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(new JLabel("Latency Trim: "), gbc);
        gbc.gridx = 3; gbc.gridy = 4; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(latencyTrim, gbc);

        // reported load
        gbc.gridx = 0; gbc.gridy = 5; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(new JLabel("Reported Load: "), gbc);
        gbc.gridx = 1; gbc.gridy = 5; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(load, gbc);

        // reported health
        gbc.gridx = 2; gbc.gridy = 5; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(new JLabel("Reported Health: "), gbc);
        gbc.gridx = 3; gbc.gridy = 5; gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(health, gbc);

        // buffer table
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new BorderLayout());
        JScrollPane scroll = new JScrollPane(bufferTable);
        tablePanel.add(scroll, BorderLayout.CENTER);
        gbc.gridx = 0; gbc.gridy = 6; gbc.gridwidth = 4; gbc.gridheight = 1;
        // Only this cell has vertical weight, so the table takes all extra height when the panel
        // grows.
        gbc.weightx = 1d; gbc.weighty = 1d;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        this.add(tablePanel, gbc);

        // status line at the bottom
        gbc.gridx = 0; gbc.gridy = 7; gbc.gridwidth = 4; gbc.gridheight = 1;
        gbc.weightx = 1d; gbc.weighty = 0d;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        this.add(status, gbc);
    }

    public void setStatusMessage(String message)
    {
        // Prefixes the message with the current time in Date's default text form.
        status.setText(new Date() + " " + message);
    }

    public int getRefreshRate()
    {
        try
        {
            // NumberFormat.parse reads the longest leading number, so "7s" yields 7 and 7000 ms.
            // Empty or non-numeric text throws ParseException and falls through to the default,
            // but "0" or "-3" parse and are returned as 0 or -3000.
            int value = integerFormat.parse(refreshRate.getText()).intValue();
            return value * 1000;
        }
        catch(ParseException pe)
        {
            // Do nothing.
        }

        return DEFAULT_REFRESH;
    }

    public void setBufferUsage(double usage)
    {
        // The usage is shown as a percentage with at most two fraction digits, for example 87.456
        // becomes "87.46%".
        totalUsage.setText(usageFormat.format(usage) + "%");
    }

    public void setFlushCount(int count)
    {
        flushCount.setText(integerFormat.format(count));
    }

    public void setMaxTimeSpent(int max, int writeInterval)
    {
        // Dividing by 1000 shows the value in the seconds the label names.
        maxTimeSpent.setText(integerFormat.format(max/1000d));
        // With writeInterval 1000, max 1000 or more is red, 751 to 999 is yellow, and 750 or less
        // is the default colour, since the yellow test is strictly greater than 75 percent.
        if (max >= writeInterval) {
            maxTimeSpent.setBackground(Color.RED);
            return;
        }

        if (max > writeInterval*0.75) {
            maxTimeSpent.setBackground(Color.YELLOW);
            return;
        }

        maxTimeSpent.setBackground(defaultColor);
    }

    public void setLastTimeSpent(int timeSpent, int writeInterval)
    {
        // Unlike the maximum, this value keeps up to two fraction digits, so 1234 shows as "1.23".
        lastTimeSpent.setText(usageFormat.format(timeSpent/1000d));
        // Same thresholds as setMaxTimeSpent: red at or above writeInterval, yellow above three
        // quarters of it, else the saved default colour.
        if (timeSpent >= writeInterval) {
            lastTimeSpent.setBackground(Color.RED);
            return;
        }

        if (timeSpent > writeInterval*0.75) {
            lastTimeSpent.setBackground(Color.YELLOW);
            return;
        }

        lastTimeSpent.setBackground(defaultColor);
    }

    public void setLastAmountFlushed(long flushed)
    {
        lastAmountFlushed.setText(integerFormat.format(flushed));
    }

    public void setLatencyTrimEffect(long trimmedCount)
    {
        latencyTrimEffect.setText("" + trimmedCount);
    }

    public void setLatencyTrim(int trimMillis)
    {
        // Zero is shown as "None" rather than "0"; any other value, negative included, is shown as
        // is.
        if (trimMillis != 0) {
            latencyTrim.setText("" + trimMillis);
        } else {
            latencyTrim.setText("None");
        }
    }

    public void setLoad(int reportedLoad)
    {
        // Uses the default-locale integer format, not the US one held in the fields.
        load.setText(NumberFormat.getIntegerInstance().format(reportedLoad));
    }

    public void setHealth(int healthPercent)
    {
        // The percent format multiplies by 100 again, so 50 becomes 0.5 and shows as "50%".
        float pct = healthPercent / 100f;
        health.setText(NumberFormat.getPercentInstance().format(pct));

        // Red at 100 or more, yellow from 66 to 99, green below 66.
        if (healthPercent >= 100) {
            health.setBackground(Color.RED);
        } else if (healthPercent >= 66) {
            health.setBackground(Color.YELLOW);
        } else {
            health.setBackground(Color.GREEN);
        }
    }

    public void setBufferData(boolean shared, int index, String status, int maximumSize, double usage, String thread)
    {
        // Only stores the row; the table does not repaint until dataUpdated is called.
        bufModel.setData(shared, index, status, maximumSize, usage, thread);
    }

    public void clearAllData()
    {
        bufModel.clearAllData();
        // Emptying the model alone would leave the table showing stale rows until a change event
        // is fired.
        dataUpdated();
    }

    public void dataUpdated()
    {
        // Fires the table event and repaint on the Swing event thread, so setters may be called
        // from another thread while painting runs there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                bufModel.dataUpdated();
                repaint();
            }
        });
    }

    public DebugBPPanel()
    {
        super();
        // createComponents must run first, because buildPanel adds the fields and Container.add
        // throws NullPointerException for a null component.
        createComponents();
        buildPanel();
    }

    /**
     * One table row, with every value already turned into display text. Because this class is not
     * static, it can only be created through a panel instance.
     */
    private class BufferModel
    {
        String index;
        String status;
        String maximumSize;
        String usage;
        String thread;
    }

    /**
     * Static, so it keeps an explicit owner to build BufferModel rows and to reuse the owner's
     * usage format.
     */
    private static class DebugBPModel extends javax.swing.table.AbstractTableModel
    {
        DebugBPPanel owner;
        /**
         * Row array: private buffers occupy the first rows and shared buffers follow them.
         */
        BufferModel[] model;
        String columns[];
        boolean structureChanged;
        /**
         * Highest private buffer index seen so far; shared rows are shifted past it.
         */
        int maxPrivateIndex;

        public int getColumnCount()
        {
            return columns.length;
        }

        public String getColumnName(int column)
        {
            return columns[column];
        }

        public int getRowCount()
        {
            return model.length;
        }

        public Object getValueAt(int row, int column)
        {
            if (row < 0 || row > getRowCount()) {
                return null;
            }

            switch (column)
            {
                case 0:
                    return model[row].index;
                case 1:
                    return model[row].status;
                case 2:
                    return model[row].maximumSize;
                case 3:
                    return model[row].usage;
                case 4:
                    return model[row].thread;
                default:
                    // Reached only for a column past the five defined in columns.
                    return "???";
            }
        }

        public void setData(boolean shared, int index, String status, int maximumSize, double usage, String thread)
        {
            int actualIndex = index;
            // A shared row's position depends on the private indexes reported before it. With
            // private indexes 0 to 3 already seen, maxPrivateIndex is 3 and shared index 0 goes to
            // row 4.
            if (!shared && index > maxPrivateIndex) {
                maxPrivateIndex = index;
            }
            if (shared) {
                index = index + (maxPrivateIndex + 1);
            }

            // Growing to index plus one rows: with 2 rows and index 5 the array becomes length 6,
            // rows 0 and 1 are copied, and rows 2 to 5 get new empty entries, so no row is null.
            if ( index > (model.length - 1)) {
                // need to reset structure
                BufferModel tmp[] = new BufferModel[index + 1];
                System.arraycopy(model, 0, tmp, 0, model.length);
                for (int i = model.length; i <= index; i++) {
                    tmp[i] = owner.new BufferModel();
                }
                structureChanged = true;
                model = tmp;
            }

            // Shows the buffer's own index, not the shifted row position.
            model[index].index = actualIndex + "";
            model[index].status = status;
            model[index].maximumSize = maximumSize + "";
            model[index].usage = owner.usageFormat.format(usage) + "%";
            model[index].thread = thread;
        }

        public void clearAllData()
        {
            // Only the rows are dropped; maxPrivateIndex keeps its value, so after a clear shared
            // rows still start past the highest private index seen before it.
            model = new BufferModel[0];
        }

        public void dataUpdated()
        {
            // Reports a content change only, so the table keeps its columns and rereads every row.
            fireTableDataChanged();
        }

        DebugBPModel(DebugBPPanel owner)
        {
            this.owner = owner;

            model = new BufferModel[0];
            // Starts at 0, so before any private buffer is seen, shared index 0 goes to row 1 and
            // row 0 stays empty.
            maxPrivateIndex = 0;
            columns = new String[5];
            columns[0] = "Index";
            columns[1] = "Status";
            columns[2] = "Size";
            columns[3] = "Usage";
            columns[4] = "Thread";

            structureChanged = false;
        }
    }
}
