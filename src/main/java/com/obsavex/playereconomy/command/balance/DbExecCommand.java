/*
 * A console-only subcommand that runs the SQL text typed after its label on the economy manager's
 * connection. If the statement yields no result set, one message reports the update count.
 * Otherwise each row is sent as its own line listing column=value pairs. Any error is sent to the
 * sender, and the stack trace is printed only when a debug level is set.
 */
package com.obsavex.playereconomy.command.balance;

import com.obsavex.playereconomy.command.CommandSenderFilter;
import com.obsavex.playereconomy.lib.command.core.CommandContext;
import com.obsavex.playereconomy.lib.command.core.ExecutorType;
import com.obsavex.playereconomy.lib.command.core.base.SubCommand;
import com.obsavex.playereconomy.manager.EconomyManager;
import com.obsavex.playereconomy.utils.ConfigLoader;
import com.obsavex.playereconomy.utils.PlayerUtils;
import com.obsavex.playereconomy.placeholders.PlaceholderBuilder;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.bukkit.command.CommandSender;

public class DbExecCommand extends SubCommand {

    /**
     * Shared manager whose connection the statement is created on.
     */
    private final EconomyManager economy;

    public DbExecCommand() {
        super("dbexec");

        this.economy = EconomyManager.getInstance();

        setExecutorType(ExecutorType.CONSOLE_ONLY);
        setParent(CommandSenderFilter.getMainCommand());
        setSyntax(ConfigLoader.getSectionString(ConfigLoader.getConfig(), "settings.commands.playereconomy.dbexec-command-syntax"));
    }

    @Override
    public void execute(CommandContext context) {
        CommandSender sender = context.getSender();
        String[] args = context.getArgs();

        // args[0] is the subcommand label itself, so one argument means no query was given.
        if (args.length == 1) {
            sendSyntax(context);
            return;
        }
        // This rebuilds the raw query by removing the label and the space after it. For example,
        // ["dbexec","SELECT","1"] joins to "dbexec SELECT 1", and substring(7) leaves "SELECT 1".
        String query = String.join(" ", args).substring(args[0].length() + 1);
        // The statement, and with it the result set, is closed also when the query fails.
        try (Statement statement = this.economy.getConnection().createStatement()) {
            // execute returns false when the first result is an update count or there is no
            // result. In that case getUpdateCount holds the number of affected rows.
            if (!statement.execute(query)) {
                int count = statement.getUpdateCount();
                PlayerUtils.sendMessageWithModifier(sender, ConfigLoader.getSectionString(ConfigLoader.getConfigFor(sender), "lang.dbexec-successful"),
                        new PlaceholderBuilder().add("%count%", PlayerUtils.formatNumber(count)).add("%cmd%", context.getLabel()));
                return;
            }
            ResultSet resultSet = statement.getResultSet();
            ResultSetMetaData metaData = resultSet.getMetaData();
            // A query that returns no rows sends no line at all.
            while (resultSet.next()) {
                // getRow gives the 1-based row number, so the first line reads "Result 1:".
                StringBuilder result = new StringBuilder("%prefix% &bResult " + resultSet.getRow() + ":" + " &e");
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    String columnName = metaData.getColumnName(i);
                    // Read by index: joined tables may repeat a name, and an alias is no column name.
                    result.append(columnName).append("=").append(resultSet.getString(i)).append(", ");
                }
                // This drops the trailing ", " left by the last column.
                PlayerUtils.sendMessage(sender, result.substring(0, result.length() - 2));
            }
        } catch (Throwable e) {
            String error = e.getLocalizedMessage();
            PlayerUtils.sendMessageWithModifier(sender, ConfigLoader.getConfigFor(sender).getString("lang.errors.dbexec-failed"),
                    new PlaceholderBuilder().add("%error%", (error == null ? "N/A" : error)));
            // With no debug level set, only the message is sent.
            if (ConfigLoader.debugLevel == null) {
                return;
            }
            e.printStackTrace();
        }
    }
}
