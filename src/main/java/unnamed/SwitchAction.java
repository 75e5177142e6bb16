/*
 * One function class whose shared instances differ only by index. Index 0 runs the argument as a
 * Runner and index 1 ignores its Event. Index 2 writes the Target through Holder.writer in DEFAULT
 * mode. Any other index, as ACTION_3, wraps a number's int value in an IntResult.
 */
package unnamed;

public final class SwitchAction extends FunctionBase implements Function1 {
  public static final SwitchAction ACTION_0 = new SwitchAction(0);
  public static final SwitchAction ACTION_1 = new SwitchAction(1);
  public static final SwitchAction ACTION_2 = new SwitchAction(2);
  public static final SwitchAction ACTION_3 = new SwitchAction(3);
  public final int index;

  @Override
  public final Object invoke(Object object) {
    Unit unit = Unit.INSTANCE;
    switch (this.index) {
      default: {
        // Number.intValue truncates, so 3.9 yields IntResult of 3.
        return new IntResult(((Number) object).intValue());
      }
      case 0: {
        ((Runner) (Task) object).execute();
        return unit;
      }
      case 1: {
        Event event = (Event) object;
        return unit;
      }
      case 2: {
        Target target = (Target) object;
        Mode mode = Mode.DEFAULT;
        Entry[] entries = Registry.entries;
        Writer writer = Holder.writer;
        Entry entry = Registry.entries[1];
        writer.write(target, mode);
        return unit;
      }
    }
  }

  public SwitchAction(int index) {
    super(1);
    this.index = index;
  }
}
