/*
 * Shows a fixed page of playing instructions and returns to the main menu when Back is pressed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Displays Help Screen.
 */
public class CHelp extends Form implements CommandListener
{
	private Reversi game;
    private Command backCommand = new Command("Back", Command.BACK, 1);

    public CHelp(Reversi game)
	{
        super("Instructions");
		this.game = game;
        append(new StringItem(null, "Capture the opponent's coins by " +
                "enclosing them between two of your coins. You can capture the " +
                "coins in diagonal, vertical or horizontal lines. Use Navigation " +
                "keys or 2,4,6,8 to move the cursor to the desired place. Press " +
                "'Move' to place the coin on the cursor square. "));
        // Back is the only command added to this form, so the BACK type test below is enough to
        // recognise it.
        this.addCommand(backCommand);
        this.setCommandListener(this);
	}

	public void commandAction(Command comm, Displayable d)
	{
        // displayMenu clears the help field, so the next Instructions choice builds this form
        // afresh.
        if (comm.getCommandType()==Command.BACK)
			game.displayMenu();
	}
}
