/*
 * On every slider change, shows the value as a whole percentage in the label and forwards the raw
 * value to the item's valueConsumer, if one is set.
 */
package dorvabex.game.dialog;

import app.ui.Assets;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

/**
 * Listener para mudanças de valor em slider de percentual.
 */
class PercentSliderListener extends ChangeListener {
    PercentSliderListener(Slider slider, Label valueLabel, DialogItem item) {
        this.slider = slider;
        this.valueLabel = valueLabel;
        this.item = item;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        float sliderValue = slider.getValue();
        // The value is scaled by 100 and rounded: 0.456 gives round(45.6) = 46, shown as "46%".
        // The consumer still receives 0.456.
        int percent = Math.round(sliderValue * 100);
        String text = percent + "%";
        Assets.setLabelText(valueLabel, text);
        valueLabel.setText(text);
        if (item.valueConsumer != null) {
            item.valueConsumer.accept(sliderValue);
        }
    }

    final Slider slider;
    final Label valueLabel;
    final DialogItem item;
}
