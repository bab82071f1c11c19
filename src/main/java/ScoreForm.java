/*
 * Form shown after a game. A score that makes the high-score table asks for a name, and any other
 * score lists the top five entries. Confirming the name inserts the score into ScoreTable's
 * arrays, saves them and reopens the form with score 0, which shows the list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class ScoreForm extends Form
        implements CommandListener {

    private ScoreTable scoreTable = new ScoreTable();
    private int score;
    private int level;
    private TextField nameField;

    public ScoreForm(int score, int level) {
        super("Score");
        this.score = score;
        this.level = level;
        if (!this.scoreTable.isHighScore(score)) {
            // Only the parameter is zeroed; the field keeps the real score for commandAction.
            score = 0;
        }
        if (score > 0) {
            // Names are limited to three characters and prefilled with the last name used.
            this.nameField = new TextField("Enter Your name", this.scoreTable.playerName, 3, TextField.ANY);
            this.append(this.nameField);
            // "Ok" has type BACK and "Back" has type OK; commandAction dispatches on these types.
            this.addCommand(new Command("Ok", Command.BACK, 1));
        } else {
            this.addCommand(new Command("Back", Command.OK, 1));
            int i = 0;
            while (i < 5) {
                this.append(new StringItem("", this.scoreTable.formatEntry(i) + "\n"));
                ++i;
            }
        }
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        switch (command.getCommandType()) {
            case Command.BACK: {
                ScoreTable table = this.scoreTable;
                String name = this.nameField.getString();
                table.playerName = name;
                if (table.isHighScore(this.score)) {
                    // find the first entry beaten by the new score
                    int pos = -1;
                    for (int i = 0; i < 5; i++) {
                        if (this.score > table.scores[i]) {
                            pos = i;
                            break;
                        }
                    }
                    // shift lower entries down by one
                    for (int i = 3; i >= pos; i--) {
                        // Entries 3 down to pos move down one place and the last drops off: scores
                        // 50,40,30,20,10 with 35 give pos 2 and 50,40,35,30,20.
                        table.names[i + 1] = table.names[i];
                        table.scores[i + 1] = table.scores[i];
                        table.levels[i + 1] = table.levels[i];
                    }
                    table.names[pos] = name;
                    table.scores[pos] = this.score;
                    table.levels[pos] = this.level;
                }
                this.scoreTable.saveRecords();
                this.scoreTable = null;
                GameApp.showScore(0, 0);
                break;
            }
            case Command.OK: {
                this.scoreTable = null;
                GameApp.showMenu();
            }
        }
    }
}
