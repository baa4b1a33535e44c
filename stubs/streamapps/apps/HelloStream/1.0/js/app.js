document.addEventListener('DOMContentLoaded', function () { document.title = 'Hello Stream'; });
