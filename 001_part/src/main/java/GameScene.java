/**
 * A scene the controller runs: the menus (SubmarineMenuScreen) or play (PlayScene). Nothing is
 * called through this type, so it only marks the two.
 */
public interface GameScene {
}
