package ru.valrevia.dela

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Приёмник виджета «Сегодня» — стандартная обвязка из Glance. */
class VidzhetSegodnyaPriemnik : GlanceAppWidgetReceiver() {
    /**
     * Glance sends this receiver's widget updates to this instance.
     */
    override val glanceAppWidget: GlanceAppWidget = VidzhetSegodnya()
}
