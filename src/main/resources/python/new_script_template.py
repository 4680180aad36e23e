# Pelnovia Python script
#
# Variables at hand:
#   pelnovia       the program (pelnovia.getCurrentAccountBook(), pelnovia.getUI(), ...)
#   pelnovia_data  the open book (None when no book is open)
#   pelnovia_ui    the user interface
#
# Run it with "Run"; what it prints shows in the console below.

book = pelnovia_data
if book is None:
    print "No book is open"
else:
    print "Book: %s" % book.getName()
    for acct in book.getRootAccount().getSubAccounts():
        print "  %s" % acct.getAccountName()
