package net.valreren.functionaltvs.client.screen;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/**
 * A slider over min..max whose label follows the value. A user's click, drag or arrow key calls
 * onChange; {@link #setCurrent} (the screens' per-tick sync) does not.
 */
public final class ValueSlider extends AbstractSliderButton {
    private final double min;
    private final double max;
    private final Function<Double, Component> label;
    private final Consumer<Double> onChange;

    public ValueSlider(int x, int y, int width, int height, double min, double max, double value,
                       Function<Double, Component> label, Consumer<Double> onChange) {
        // The slider starts at 0 only until setCurrent below places it at the given value.
        super(x, y, width, height, label.apply(value), 0.0);
        this.min = min;
        this.max = max;
        this.label = label;
        this.onChange = onChange;
        setCurrent(value);
    }

    /** The value in min..max. */
    public double current() {
        // With min 0, max 2 and a slider position of 0.25, this gives 0.5.
        return min + value * (max - min);
    }

    /** Moves the slider to v (clamped to min..max) without calling onChange. */
    public void setCurrent(double v) {
        // With min 0 and max 2, a value of 1.5 gives position 0.75, and 5 is clamped to 1.
        value = Math.max(0.0, Math.min(1.0, (v - min) / (max - min)));
        updateMessage();
    }

    @Override
    protected void updateMessage() {
        setMessage(label.apply(current()));
    }

    @Override
    protected void applyValue() {
        // The base slider calls this only when the user changes the value.
        onChange.accept(current());
    }
}
