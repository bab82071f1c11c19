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

    public ScoreForm(int n, int n2) {
        super("Score");
        this.score = n;
        this.level = n2;
        if (!this.scoreTable.isHighScore(n)) {
            n = 0;
        }
        if (n > 0) {
            this.nameField = new TextField("Enter Your name", this.scoreTable.playerName, 3, 0);
            this.append(this.nameField);
            Command command = new Command("Ok", 2, 1);
            this.addCommand(command);
        } else {
            Command command = new Command("Back", 4, 1);
            this.addCommand(command);
            int n3 = 0;
            while (n3 < 5) {
                this.append(new StringItem("", String.valueOf(String.valueOf(this.scoreTable.formatEntry(n3))) + "\n"));
                ++n3;
            }
        }
        this.setCommandListener((CommandListener)this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        switch (command.getCommandType()) {
            case 2: {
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
            case 4: {
                this.scoreTable = null;
                GameApp.showMenu();
            }
        }
    }
}
