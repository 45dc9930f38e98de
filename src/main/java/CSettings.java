/*
 * Toggles game sound, starting from the current Reversi.audioLevel and writing the selection back
 * only when Back is pressed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Settings Screen.
 */
public class CSettings extends List implements CommandListener
{
	private Reversi game;
    private Command backCommand = new Command("Back", Command.EXIT, 1);

    public CSettings(Reversi game)
	{
        super("Game Sounds", List.EXCLUSIVE);
        this.game = game;
        append("On", null);
        append("Off", null);
        // audioLevel doubles as the list index, so it must be 0 (On) or 1 (Off) or this call
        // throws.
        setSelectedIndex(this.game.audioLevel, true);
        this.addCommand(backCommand);
        this.setCommandListener(this);

	}

	public void commandAction(Command comm, Displayable d)
	{
        if (comm==backCommand)
        {
            game.audioLevel = getSelectedIndex();
			game.displayMenu();
        }
	}
}
