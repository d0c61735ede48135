package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * The screens that go through the billing helper (ChannelInfo). Mode 0 asks to buy the locked
 * guardian chosen on the guardian select (phase 14); mode 3 uploads the score (phase 17), after a
 * level result or, with page 1, from the ranking page. Each screen hands its message to the
 * helper, shows the answer and returns where the game goes next.
 */
final class Controller {
    static String[] ruleLines = {"每击败五个敌人得一分", "每收集十五颗水晶得一分",
            "积分最高一百分", "积分可在积分榜上传", "上传积分不收通信费"};
    /** Frames since the current screen opened; keys count only after the first few. */
    static int timer;
    /** 1 when the upload was opened from the ranking page, which it returns to. */
    static int page;
    private static int mode;
    /** 0 asks, 1 sends, 2 shows the answer. */
    int step;
    private final GameState game;
    private int key;
    private boolean answer;

    Controller(GameState game) {
        this.game = game;
        new ChannelInfo();
    }

    static void setMode(int next) {
        mode = next;
    }

    final void onKeyPressed(int rawKey) {
        key = rawKey;
    }

    final void update() {
        int pressed = timer++ < 5 ? 0 : key;
        key = 0;
        switch (step) {
            case 0:
                if (pressed == -6 || pressed == -5 || pressed == 53) {
                    step = 1;
                } else if (pressed == -7) {
                    finish();
                }
                break;
            case 1:
                answer = ChannelInfo.send(mode == 0 ? ChannelInfo.buildTencentInfo() : ChannelInfo.buildUploadScore());
                if (answer && mode == 0) {
                    // The guardian on the select's row opens, with its medal (1 to 4).
                    GameEngine.guardianLocks[game.cursorPos] = 0;
                    GameState.achievements[game.cursorPos] = 1;
                    GameState.currentAchievement = game.cursorPos;
                    game.saveRecords();
                }
                step = 2;
                break;
            default:
                if (pressed != 0) {
                    finish();
                }
        }
    }

    private void finish() {
        step = 0;
        timer = 0;
        // Uses up the closing press, so the screen returned to does not act on it as well.
        game.keyReleased(0);
        if (mode == 0) {
            GameState.unlocking = false;
            if (answer) {
                // The celebration armed on entry shows the medal and returns to the select.
                game.setScene((byte) 13);
            } else {
                game.briefingStep = game.stepSelect;
                game.phase = 11;
            }
        } else if (page == 1) {
            page = 0;
            game.setGameState((byte) 54, 0);
        } else {
            game.startLoading((byte) 11);
        }
        answer = false;
    }

    final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(game.font);
        g.setColor(16777215);
        g.drawString(mode == 0 ? "开启守护者" : "上传积分", 120, 40, 17);
        if (mode == 3) {
            g.drawString("积分: " + ChannelInfo.gameScore, 120, 100, 17);
        }
        if (step == 0) {
            g.drawString(mode == 0 ? "开启这位守护者需要付费" : "免费上传积分", 120, 140, 17);
            g.drawString("是否继续？", 120, 170, 17);
            game.drawButtons(g, 0);
        } else if (step == 1) {
            g.drawString("正在连接……", 120, 140, 17);
        } else {
            if (mode == 0) {
                g.drawString(answer ? "购买成功，守护者已开启" : "未付费，守护者仍未开启", 120, 140, 17);
            } else {
                g.drawString(answer ? "积分已上传" : "未发送，积分没有上传", 120, 140, 17);
            }
            g.drawString("按任意键继续", 120, 200, 17);
        }
    }
}
