# Interactive Python console window (Help > Python console).
# Each line typed runs in the interpreter that started this script, so the
# variables pelnovia, pelnovia_data and pelnovia_ui are at hand.
import sys
from code import InteractiveConsole
from java.awt import BorderLayout
from java.awt.event import ActionListener
from javax.swing import JFrame, JScrollPane, JTextArea, JTextField, SwingUtilities


class _AreaWriter:
    def __init__(self, area):
        self.area = area

    def write(self, text):
        SwingUtilities.invokeLater(lambda: self.area.append(text))

    def flush(self):
        pass


class _ConsoleWindow(ActionListener):
    def __init__(self, names):
        self.output = JTextArea(24, 80, editable=False)
        self.input = JTextField()
        self.input.addActionListener(self)
        self.console = InteractiveConsole(names)
        self.writer = _AreaWriter(self.output)
        self.frame = JFrame("Python Console")
        self.frame.contentPane.add(JScrollPane(self.output), BorderLayout.CENTER)
        self.frame.contentPane.add(self.input, BorderLayout.SOUTH)
        self.frame.pack()
        self.prompt = ">>> "
        self.writer.write("Python %s\nUse 'pelnovia' for the program and 'pelnovia_data' for the open book.\n" % sys.version)

    def actionPerformed(self, event):
        line = self.input.text
        self.input.text = ""
        self.writer.write(self.prompt + line + "\n")
        old_out, old_err = sys.stdout, sys.stderr
        sys.stdout = sys.stderr = self.writer
        try:
            more = self.console.push(line)
        finally:
            sys.stdout, sys.stderr = old_out, old_err
        self.prompt = more and "... " or ">>> "


_names = {}
for _name in ("pelnovia", "pelnovia_data", "pelnovia_ui", "moneybot"):
    if _name in globals():
        _names[_name] = globals()[_name]
_window = _ConsoleWindow(_names)
_window.frame.visible = True
