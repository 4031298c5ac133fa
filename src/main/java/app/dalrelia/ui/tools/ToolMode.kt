package app.dalrelia.ui.tools

/** Herramienta de análisis activa. */
enum class ToolMode { NONE, POINTS, RECT, LINE }
