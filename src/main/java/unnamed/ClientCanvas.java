package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas that shows ScreenManager's pixels and hands keys, pointer events and soft keys to the EventPump.
 */
public final class ClientCanvas extends Canvas implements ByteStream, CommandListener {

   EventPump pump;

   ScreenManager manager;

   private javax.microedition.lcdui.Command[] commands = new javax.microedition.lcdui.Command[0];

   private byte[] slots;

   private boolean fullscreen = false;

   public ClientCanvas() {
      setCommandListener(this);
   }

   /**
    * Frames can arrive before the manager is set; until then nothing is drawn.
    */
   protected final void paint(Graphics g) {
      if (manager == null) {
         return;
      }
      // Full-screen mode is switched only when the manager's flag changes, not on every paint.
      if (manager.fullscreen != fullscreen) {
         fullscreen = manager.fullscreen;
         setFullScreenMode(fullscreen);
      }
      Surface surface = manager.surface;
      int[] pixels = manager.pixels;
      // A pixel array shorter than the surface would make createRGBImage fail, so the frame is
      // skipped instead.
      if (pixels != null && surface != null && pixels.length >= surface.pixelCount) {
         // MicroEmulator's drawRGB ignores the translation to the canvas; an RGB image is drawn where it belongs
         g.drawImage(Image.createRGBImage(pixels, surface.width, surface.height, false), 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Turns a screen's commands into soft keys; each posts its slot to the EventPump. */
   public final void setCommands(String[] labels, byte[] keys) {
      // The old soft keys are removed first; otherwise the new ones would add to them.
      for (int i = 0; i < commands.length; i++) {
         removeCommand(commands[i]);
      }
      commands = new javax.microedition.lcdui.Command[labels.length];
      // keys must be at least as long as labels, because commandAction indexes it by the command's
      // position.
      slots = keys;
      for (int i = 0; i < labels.length; i++) {
         // Priority i keeps the soft keys in the order of the labels.
         commands[i] = new javax.microedition.lcdui.Command(labels[i], javax.microedition.lcdui.Command.SCREEN, i);
         addCommand(commands[i]);
      }
   }

   public final void commandAction(javax.microedition.lcdui.Command command, Displayable displayable) {
      for (int i = 0; i < commands.length; i++) {
         // Commands are matched by identity. A command from an earlier setCommands call matches
         // nothing.
         if (commands[i] == command) {
            pump.postKeyEvent(slots[i]);
         }
      }
   }

   public final void repaintNow() {
      repaint();
      serviceRepaints();
   }

   public final void resume() {
      repaint();
   }

   // game actions reach the screens as Canvas.UP, DOWN, LEFT, RIGHT and FIRE, characters as their code
   private int toKey(int keyCode) {
      // Negative codes are device keys and become their game action, which is 0 for a key that has
      // none. Positive codes pass through as characters.
      return keyCode < 0 ? getGameAction(keyCode) : keyCode;
   }

   protected final void keyPressed(int keyCode) {
      pump.keyPressed(toKey(keyCode));
   }

   protected final void keyRepeated(int keyCode) {
      pump.keyRepeated(toKey(keyCode));
   }

   /**
    * The key code is not used: releasing any key clears the one held key.
    */
   protected final void keyReleased(int keyCode) {
      pump.clearHeldKey();
   }

   protected final void pointerPressed(int x, int y) {
      pump.pointerPressed(x, y);
   }

   protected final void pointerDragged(int x, int y) {
      pump.pointerDragged(x, y);
   }

   protected final void pointerReleased(int x, int y) {
      pump.pointerReleased(x, y);
   }

   // a new size is taken, and sent to the server, with the next frame
   protected final void sizeChanged(int w, int h) {
      // sizeChanged can come before the pump is set, for example while the canvas is being set up.
      if (pump != null) {
         pump.postActive(true);
      }
   }

   public final void showNotify() {
      // Unlike sizeChanged, this assumes the pump is already set.
      pump.showNotify();
      pump.postActive(true);
   }

   public final void hideNotify() {
      pump.hideNotify();
   }
}
