package app.dalrelia.ui.tools

/** Активный инструмент анализа. */
enum class ToolMode { NONE, POINTS, RECT, LINE }
