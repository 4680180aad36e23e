# Lists each account of the open book with its balance
book = pelnovia_data
if book is None:
    print "No book is open"
else:
    def show(acct, indent):
        currency = acct.getCurrencyType()
        print "%s%s: %s" % (indent, acct.getAccountName(), currency.formatSemiFancy(acct.getBalance(), '.'))
        for sub in acct.getSubAccounts():
            show(sub, indent + "  ")
    for acct in book.getRootAccount().getSubAccounts():
        show(acct, "")
