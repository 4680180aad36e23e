package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumAccumulator;

import java.util.Calendar;
import java.util.List;

/**
 * Obtains a sum/count of reminders by walking through reminders over a period of time.
 */
public final class PastReminderProcessor {

    /**
     * Walks one day at a time from startDate up to but excluding endDate; if endDate is not after
     * startDate nothing is processed. Dates are DateUtil int dates.
     */
    public static void processPastReminders(ReminderSet reminders, int startDate, int endDate,
            TransactionSumAccumulator transactionSumAccumulator) {
        int rollingDate = startDate;
        while (rollingDate < endDate) {
            // Process the reminders in the given day.
            processRemindersForDay(rollingDate, reminders, transactionSumAccumulator);

            // Increment the rolling date by a day.
            rollingDate = DateUtil.incrementDate(rollingDate, 0, 0, 1);
        }
    }

    /**
     * Fetches reminder occurrences on the given day and feeds each transaction reminder's parent
     * and every split to the accumulator.
     */
    private static void processRemindersForDay(int rollingDate, ReminderSet reminderSet,
            TransactionSumAccumulator transactionSumAccumulator) {
        // Get the reminders in this day.
        Calendar cal = Calendar.getInstance();
        DateUtil.setCalendarDate(cal, rollingDate);
        List<Reminder> reminders = reminderSet.getEventsInDay(cal);

        // Walk through each reminder.
        reminders.stream().filter(PastReminderProcessor::isTransactionReminder)
                .forEach(reminder -> {
                    // Get the transactions from the reminder.
                    ParentTxn parentTxn = reminder.getTransaction();

                    // Calculate the sum for the parent transaction.
                    transactionSumAccumulator.accept(parentTxn);

                    // Calculate the sum for each split transaction.
                    int splitCount = parentTxn.getSplitCount();
                    for (int i = 0; i < splitCount; i++) {
                        SplitTxn splitTxn = parentTxn.getSplit(i);
                        transactionSumAccumulator.accept(splitTxn);
                    }
                });
    }

    private static boolean isTransactionReminder(Reminder reminder) {
        return reminder.getReminderType() == Reminder.Type.TRANSACTION;
    }

}
